/*
 * Tells every subscriber of a project's bus that the benchmark with the given id was deleted.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Project
import kotlin.uuid.Uuid

internal suspend fun notifyBenchmarkDeleted(proj: Project, benchmarkId: Uuid) {
    val bus = Buses.projectBus(proj.id.value)
    bus.sendAll(ProjectEvent.BenchmarkDeleted(benchmarkId))
}
