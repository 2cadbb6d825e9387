/*
 * Defines the UUID-keyed benchmark table, where each row belongs to one project.
 */
package com.caltetix.galvevia.server.db

import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.UuidTable

object Benchmarks: UuidTable() {
    val projectId = reference("project_id", Projects, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
    val name = varchar("name", 255)
    init {
        // A name can appear only once within a project, but different projects may share it.
        uniqueIndex(projectId, name)
    }
}
