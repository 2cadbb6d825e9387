/*
 * Announces a new project on the shared home bus as a summary carrying its id, name, visibility
 * and owner.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.NamedID
import com.caltetix.galvevia.common.ProjectResponse
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.User

internal suspend fun notifyProjectCreated(proj: ProjectResponse, user: User) {
    val bus = Buses.homeBus

    val event = HomeResponse.ProjectSummary(proj.id, proj.name, proj.isPublic, NamedID(user.username, user.id.value))
    // Private projects are sent only to the owner's id, so other home listeners never receive
    // them.
    if(proj.isPublic)
        bus.sendAll(HomeEvent.Created(event))
    else
        bus.send(user.id.value, HomeEvent.Created(event))
}
