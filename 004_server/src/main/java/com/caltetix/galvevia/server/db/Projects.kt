/*
 * Maps the projects table. Each row belongs to one user and is removed along with that user.
 */
package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.UuidTable

object Projects : UuidTable() {
  const val CURRENT_VERSION = 1

  val ownerId = reference("owner_id", Users, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
  val name = varchar("name", 255)
  val isPublic = bool("is_public").default(false)

  init {
    // Names may repeat across different owners, but not within one owner.
    uniqueIndex(ownerId, name)
  }
}
