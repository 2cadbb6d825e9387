/*
 * Exposed DAO entity over one EntriesV2 row; each property reads or writes its column, and the id
 * columns share storage with the linked Benchmark and Version.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

/**
 * A benchmark result entry, stored in [EntriesV2]
 */
class EntryV2(id: EntityID<Uuid>): Entity<Uuid>(id) {
    companion object : EntityClass<Uuid, EntryV2>(EntriesV2)

    var benchmarkId by EntriesV2.benchmarkId
    var versionId by EntriesV2.versionId
    var timestamp by EntriesV2.timestamp
    var warmups by EntriesV2.warmups
    var measurements by EntriesV2.measurements
    var unit by EntriesV2.unit
    var input by EntriesV2.input
    var hardware by EntriesV2.hardware

    /**
     * Backed by the benchmarkId column, so assigning a Benchmark overwrites benchmarkId and the
     * reverse.
     */
    var benchmark by Benchmark referencedOn EntriesV2.benchmarkId
    var version by Version referencedOn EntriesV2.versionId
}
