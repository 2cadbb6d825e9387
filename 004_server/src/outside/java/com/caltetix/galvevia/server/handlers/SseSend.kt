/*
 * Logs, then sends one event to an SSE session as JSON text.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

internal suspend fun <E> sendSseEvent(api: SSERoute<*, *>, session: ServerSSESession, bus: SSEBus<*>, ev: E) {
    println("[SSE ${api.pattern}]: sending event!")
    // The bus serializer is cast to E without a check, so ev must be the type that serializer
    // expects.
    session.send(ServerSentEvent(data = Json.encodeToString(@Suppress("UNCHECKED_CAST") (bus.serializer as SerializationStrategy<E>), ev)))
}
