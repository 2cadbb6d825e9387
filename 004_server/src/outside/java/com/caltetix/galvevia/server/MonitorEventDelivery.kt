/*
 * Turns an event from a monitored client into a server event on the given monitor bus, stamped
 * with the current system clock time. A finished application ends the bus with its exit code. A
 * message is forwarded with its text, options and stream. An IllegalStateException raised by the
 * bus is rethrown as a CSE route error with the CONFLICT close reason.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import kotlin.time.Clock
import kotlin.uuid.Uuid

internal class MonitorEventDelivery: suspend (
    id: Uuid, user: User,
    bus: SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>,
    event: ClientMonitorEvent
) -> Unit {
    override suspend fun invoke(
        id: Uuid, user: User,
        bus: SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>,
        event: ClientMonitorEvent
    ) {
        try {
            when (event) {
                is ClientMonitorEvent.ApplicationFinished -> {
                    // Ends the bus and carries the client's exit code over unchanged.
                    bus.end(ServerMonitorEvent.ApplicationEnd(Clock.System.now(), event.exitCode))
                }
                is ClientMonitorEvent.Message -> {
                    // Keeps the client's text, options and stream as they are; only the timestamp
                    // is set on the server.
                    bus.event(
                        ServerMonitorEvent.Message(
                            Clock.System.now(),
                            event.msg,
                            event.options,
                            event.stream
                        )
                    )
                }
            }
        } catch (e: IllegalStateException) {
            // If the exception has no message, "unknown error" is used, so the route error always
            // carries some text.
            throw RouteError.CSERouteError("Could not deliver message: ${e.message ?: "unknown error"}", CloseReasons.CONFLICT)
        }
    }
}
