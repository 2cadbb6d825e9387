/*
 * Tells every listener on a project's bus that one of its benchmarks changed.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.BenchmarkSummary
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Benchmark
import com.caltetix.galvevia.server.db.Project
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
suspend fun notifyBenchmarkUpdated(proj: Project, bench: Benchmark) {
    // The bus is keyed by the project id, and the event carries only the benchmark's id and name.
    Buses.projectBus(proj.id.value).sendAll(ProjectEvent.BenchmarkChanged(BenchmarkSummary(bench.id.value, bench.name)))
}
