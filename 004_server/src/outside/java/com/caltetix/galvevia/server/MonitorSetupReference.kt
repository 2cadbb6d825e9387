/*
 * Adapts ProjectHandler.monitorSetup to a suspend function type that takes a project id and a user
 * and returns the monitor bus. This lets the handler given at construction be passed wherever a
 * plain function is expected.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

internal class MonitorSetupReference(private val receiver: ProjectHandler): suspend (Uuid, User) -> SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog> {
    override suspend fun invoke(
        projectId: Uuid,
        user: User
    ): SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog> {
        // Passes both arguments through in the same order and returns the handler's bus as it
        // comes back.
        return receiver.monitorSetup(projectId, user)
    }
}
