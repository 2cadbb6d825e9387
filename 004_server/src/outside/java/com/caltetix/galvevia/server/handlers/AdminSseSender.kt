/*
 * Turns one typed event into a JSON string and sends it as a single server-sent event.
 */
package com.caltetix.galvevia.server.handlers

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

internal class AdminSseSender<T>(
    private val session: ServerSSESession
) {
    suspend fun send(serializer: KSerializer<T>, event: T) {
        // Only the data field is set, encoded with the default Json configuration.
        session.send(
            ServerSentEvent(
                data = Json.encodeToString(serializer, event)
            )
        )
    }
}
