/*
 * Passes each value collected from a flow to the handler, along with a callback that relays an
 * event to the session.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.common.ServerMonitorEvent
import io.ktor.server.sse.ServerSSESession
import kotlinx.coroutines.flow.FlowCollector

class SseForwardCollector<T>(
    val handler: suspend (T, suspend (ServerMonitorEvent) -> Unit) -> Unit,
    val api: SSERoute<*, ServerMonitorEvent>,
    val session: ServerSSESession,
    val bus: SSEBus<ServerMonitorEvent>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The handler chooses whether to call this callback; with forwardSseEvent, an Either.Error
        // throws RouteError and sends nothing.
        handler(value) {
            session.relaySseEvent(api, bus, it)
        }
    }
}
