/*
 * Exposes a Benchmarks row as an entity with its project id, its name, the Project that owns it,
 * and the EntryV2 rows whose benchmarkId points to it.
 */
package com.caltetix.galvevia.server.db

import kotlin.uuid.Uuid
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.dao.Entity
import org.jetbrains.exposed.v1.dao.EntityClass

class Benchmark(id: EntityID<Uuid>): Entity<Uuid>(id) {
    companion object: EntityClass<Uuid, Benchmark>(Benchmarks)
    var projectId by Benchmarks.projectId
    var name by Benchmarks.name
    /**
     * This is read-only, so change the owner through projectId.
     */
    val project by Project referencedOn Benchmarks.projectId
    val entries by EntryV2 referrersOn EntriesV2.benchmarkId
}
