/*
 * Adapts ProjectHandler.monitorTeardown to a suspend function type over a project id, a user and
 * the monitor bus. It delegates to the handler supplied at construction.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.ProjectHandler
import kotlin.uuid.Uuid

internal class MonitorTeardownReference(private val receiver: ProjectHandler): suspend (Uuid, User, SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>) -> Unit {
    override suspend fun invoke(
        projectId: Uuid,
        user: User,
        bus: SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>
    ) {
        // Arguments pass straight through in order, and nothing is returned. Any exception from
        // the handler reaches the caller.
        receiver.monitorTeardown(projectId, user, bus)
    }
}
