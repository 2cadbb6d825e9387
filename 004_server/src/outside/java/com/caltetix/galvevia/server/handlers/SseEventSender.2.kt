package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.json.Json

internal class SseEventSender<T : Any>(
    private val api: SSERoute<*, T>,
    private val session: ServerSSESession,
    private val bus: SSEBus<T>
) {
    /**
     * The event must actually be a T: the cast is unchecked, so a mismatch fails inside the bus
     * serializer.
     */
    suspend fun send(ev: Any?) {
        println("[SSE ${api.pattern}]: sending event!")
        session.send(
            ServerSentEvent(
                data = Json.encodeToString(bus.serializer, ev as T)
            )
        )
    }
}
