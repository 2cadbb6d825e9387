/*
 * Encodes an event as JSON with the bus serializer, logs the route pattern, then sends the result
 * on the SSE session.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.SSERoute

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent

import kotlinx.serialization.json.Json

suspend fun ServerSSESession.sendEvent(api: SSERoute<*>, bus: SSEBus, ev: Any?) {
    println("[SSE ${api.pattern}]: sending event!")
    send(ServerSentEvent(Json.encodeToString(bus.serializer, ev)))
}
