/*
 * Versions table of labelled, coloured entries with text metadata, each deleted with its project.
 */
package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.UuidTable

object Versions : UuidTable() {
  val label = varchar("label", 255)
  val color = varchar("color", 7)
  /**
   * Loaded together with the row instead of on demand.
   */
  val meta = text("meta", eagerLoading = true)

  val projectId = reference("project_id", Projects, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
}
