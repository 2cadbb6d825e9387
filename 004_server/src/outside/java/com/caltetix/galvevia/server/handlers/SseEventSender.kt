package com.caltetix.galvevia.server.handlers

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class SseEventSender(private val session: ServerSSESession) {
    suspend fun <T> send(serializer: KSerializer<T>, event: T) {
        // Each value is encoded with the default Json configuration and sent as one event's data.
        session.send(ServerSentEvent(Json.encodeToString(serializer, event)))
    }
}
