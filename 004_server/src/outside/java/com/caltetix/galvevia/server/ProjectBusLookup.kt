/*
 * Resolves the project event bus for an id through Buses.projectBus and returns it directly.
 * Unlike the monitor setup, no onConnect call or backlog send happens here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer

private class ProjectBusLookup: suspend (User, Uuid, suspend (KSerializer<ProjectEvent>, ProjectEvent) -> Unit) -> SSEBus<ProjectEvent> {
    override suspend fun invoke(user: User, id: Uuid, sender: suspend (KSerializer<ProjectEvent>, ProjectEvent) -> Unit): SSEBus<ProjectEvent> {
        return Buses.projectBus(id)
    }
}
