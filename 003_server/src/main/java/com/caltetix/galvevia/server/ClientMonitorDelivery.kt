/*
 * Turns a client monitor event into the matching server event, stamped with the server's current
 * time, and publishes it on the monitor bus. A finished application becomes an end event, and a
 * message becomes an ordinary event. An IllegalStateException raised while publishing is rethrown
 * as a route error carrying a conflict close code.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import kotlin.time.Clock
import kotlin.uuid.Uuid

suspend fun deliverClientMonitorEvent(
    projectId: Uuid,
    user: User,
    bus: SSEBus.MonitorSSEBus<
            ServerMonitorEvent,
            ServerMonitorEvent.ApplicationStart,
            ServerMonitorEvent.Message,
            ServerMonitorEvent.ApplicationEnd,
            ServerMonitorEvent.Backlog
            >,
    event: ClientMonitorEvent,
) {
    try {
        when (event) {
            is ClientMonitorEvent.ApplicationFinished -> {
                // The timestamp is taken on receipt by the server, not copied from the client
                // event.
                val evtSend = ServerMonitorEvent.ApplicationEnd(Clock.System.now(), event.exitCode)
                bus.end(evtSend)
            }
            is ClientMonitorEvent.Message -> {
                val msgSend = ServerMonitorEvent.Message(Clock.System.now(), event.msg, event.options, event.stream)
                bus.event(msgSend)
            }
        }
    } catch (e: IllegalStateException) {
        val msg = e.message ?: "unknown error"
        throw RouteError.CSERouteError("Could not deliver message: $msg", CloseReasons.CONFLICT)
    }
}
