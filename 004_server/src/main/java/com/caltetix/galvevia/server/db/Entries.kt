/*
 * Defines the entries table. Each row holds one run, with warmup and measurement times stored as
 * JSON float lists, a time unit, input and hardware labels, and a timestamp. Deleting its project
 * or its version deletes the row.
 */
package com.caltetix.galvevia.server.db

import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Clock
import kotlin.time.Instant
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.ReferenceOption
import org.jetbrains.exposed.v1.core.dao.id.UuidTable
import org.jetbrains.exposed.v1.datetime.timestamp

object Entries: UuidTable() {
    val projectId = reference("project_id", Projects, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
    /**
     * The column is named "version", not "version_id".
     */
    val versionId = reference("version", Versions, onDelete = ReferenceOption.CASCADE, onUpdate = ReferenceOption.CASCADE)
    /**
     * The application sets the current time when a row is inserted, not the database.
     */
    val timestamp: Column<Instant> = timestamp("timestamp").clientDefault { Clock.System.now() }
    val warmups = list<Float>("warmups")
    val measurements = list<Float>("measurements")
    /**
     * Exposed's enumeration stores the ordinal, so reordering TimeUnit changes the meaning of
     * stored rows.
     */
    val unit = enumeration<TimeUnit>("unit")
    val input = varchar("input", 255)
    val hardware = varchar("hardware", 255)
}
