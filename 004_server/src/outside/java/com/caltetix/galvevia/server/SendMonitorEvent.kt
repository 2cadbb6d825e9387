package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * This uses the default [Json] encoder and the given [serializer] to serialise the [event] into an SSE event.
 */
suspend fun ServerSSESession.sendMonitorEvent(
    serializer: KSerializer<ServerMonitorEvent>,
    event: ServerMonitorEvent,
)
    = send(ServerSentEvent(Json.encodeToString(serializer, event)))
