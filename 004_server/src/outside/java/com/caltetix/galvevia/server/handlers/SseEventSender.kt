/*
 * Pushes events over a Ktor server-sent-events session, each encoded as one JSON string in the
 * event's data field. One sender takes a serializer on every call, while the other uses its bus's
 * serializer and logs the route pattern before each send.
 */
package com.caltetix.galvevia.server.handlers

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus

class SseEventSender(private val session: ServerSSESession) {
    suspend fun <T> send(serializer: KSerializer<T>, event: T) {
        session.send(ServerSentEvent(Json.encodeToString(serializer, event)))
    }
}

internal class SseEventSender<T : Any>(
    private val api: SSERoute<*, T>,
    private val session: ServerSSESession,
    private val bus: SSEBus<T>
) {
    suspend fun send(ev: Any?) {
        println("[SSE ${api.pattern}]: sending event!")
        session.send(
            ServerSentEvent(
                data = Json.encodeToString(bus.serializer, ev as T)
            )
        )
    }
}
