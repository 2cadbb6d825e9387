/*
 * Bridges a flow to an SSE session: every emitted value goes to the handler along with a sender
 * callback, and each event the handler passes back is sent on the session as JSON.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.SSERoute
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json

class SseAdminCollector<T : Any>(private val handler: suspend (T, (suspend (AdminEvent) -> Unit)) -> Unit, private val api: SSERoute, private val sse: ServerSSESession, private val bus: SSEBus<AdminEvent>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // the handler decides whether to forward; the sender serializes with the bus' serializer
        handler(value) {
            println("[SSE ${api.pattern}]: sending event!");
            // Encodes with the default Json instance.
            sse.send(ServerSentEvent(data=Json.encodeToString(bus.serializer, it)));
        };
    }
}
