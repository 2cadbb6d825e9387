/*
 * Builds one summary of a project, naming the given user as owner, and pushes it to home listeners
 * and to the project's bus; if the change made the project private, it then drops that bus's other
 * listeners.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Project
import com.caltetix.galvevia.server.db.User
import kotlin.Pair
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
suspend fun notifyProjectUpdated(proj: Project, user: User, req: Pair<Uuid, PartialProjectRequest>, changes: PartialProjectRequest) {
    val summary = HomeResponse.ProjectSummary(proj.id.value, proj.name, proj.isPublic, NamedID(user.username, user.id.value))
    Buses.homeBus.run {
        // A private project's change reaches only the given user's home listener.
        if (proj.isPublic) sendAll(HomeEvent.Changed(summary))
        else send(user.id.value, HomeEvent.Changed(summary))
    }

    // This bus is chosen by req.first, not by proj.id.
    Buses.projectBus(req.first).apply {
        // The update goes out before any disconnect, so listeners about to be dropped are sent it
        // first.
        sendAll(ProjectEvent.Updated(summary))
        // Project was made private: drop every listener except the owner
        if (changes.isPublic == false)
            forceDisconnectExcept(proj.ownerId.value)
    }
}
