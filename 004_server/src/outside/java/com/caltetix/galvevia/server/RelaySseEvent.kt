package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.common.ServerMonitorEvent
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.json.Json

/**
 * Logs and sends the given event to this SSE session, serialised with the [bus]'s serializer.
 *
 * The [api] route is only used for the log line.
 */
suspend fun ServerSSESession.relaySseEvent(api: SSERoute, bus: SSEBus<ServerMonitorEvent>, ev: ServerMonitorEvent) {
    println("[SSE ${api.pattern}]: sending event!")
    // Uses the bus's own serializer; the JSON text becomes the event's data, with no event name or
    // id set.
    send(ServerSentEvent(Json.encodeToString(bus.serializer, ev)))
}
