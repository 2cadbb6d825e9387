/*
 * Sends one HomeEvent as a JSON-encoded SSE event using the serializer the caller supplies,
 * without logging the route.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.HomeEvent

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

suspend fun ServerSSESession.sendWithSerializer(serializer: KSerializer<HomeEvent>, event: HomeEvent) {
    send(ServerSentEvent(Json.encodeToString(serializer, event)))
}
