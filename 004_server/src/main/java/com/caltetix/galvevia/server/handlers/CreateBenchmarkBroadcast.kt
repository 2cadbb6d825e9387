/*
 * Announces a newly created benchmark on the project's event bus, choosing who receives it from
 * the project's visibility.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.BenchmarkResponse
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.User

internal suspend fun notifyBenchmarkCreated(proj: Project, res: BenchmarkResponse, user: User) {
    val bus = Buses.projectBus(proj.id.value)
    // Public projects reach every subscriber, while private ones reach only the creating user's
    // id.
    if(proj.isPublic)
        bus.sendAll(ProjectEvent.NewBenchmark(res))
    else
        bus.send(user.id.value, ProjectEvent.NewBenchmark(res))
}
