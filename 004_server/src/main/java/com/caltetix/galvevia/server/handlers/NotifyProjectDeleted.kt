/*
 * Announces a project's deletion first on the home bus, then on the project's own bus.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
suspend fun notifyProjectDeleted(proj: Project, projectId: Uuid, user: User) {
    // Only a public project goes to every home listener; a private one goes only to the given
    // user.
    Buses.homeBus.run {
        if (proj.isPublic) sendAll(HomeEvent.Deleted(projectId))
        else send(user.id.value, HomeEvent.Deleted(projectId))
    }

    // This bus is chosen by projectId, not by proj.
    Buses.projectBus(projectId).apply {
        sendAll(ProjectEvent.Deleted)
    }
}
