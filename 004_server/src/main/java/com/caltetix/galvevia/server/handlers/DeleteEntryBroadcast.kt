/*
 * Tells every subscriber of a project's bus that an entry was deleted, sending the entry id with
 * its benchmark's id.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Benchmark
import com.caltetix.galvevia.server.db.Project
import kotlin.uuid.Uuid

internal suspend fun notifyEntryDeleted(proj: Project, entryId: Uuid, bench: Benchmark) {
    val bus = Buses.projectBus(proj.id.value)
    bus.sendAll(ProjectEvent.EntryDeleted(entryId, bench.id.value))
}
