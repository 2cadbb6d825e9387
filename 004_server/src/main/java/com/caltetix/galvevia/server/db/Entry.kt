/*
 * Maps rows of the Entries table to Entry objects through Exposed's DAO layer.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

class Entry(id: EntityID<Uuid>) : Entity<Uuid>(id) {
    companion object : EntityClass<Uuid, Entry>(Entries)

    /**
     * Each property reads and writes one column.
     */
    var projectId by Entries.projectId
    var versionId by Entries.versionId
    var timestamp by Entries.timestamp
    var warmups by Entries.warmups
    var measurements by Entries.measurements
    var unit by Entries.unit
    var input by Entries.input
    var hardware by Entries.hardware

    /**
     * Assigning project or version sets the matching id column, and reading either one loads the
     * referenced row.
     */
    var project by Project referencedOn Entries.projectId
    var version by Version referencedOn Entries.versionId
}
