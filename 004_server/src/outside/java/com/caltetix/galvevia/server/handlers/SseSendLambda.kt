/*
 * Serializes a value to JSON with the given serializer and sends the text as the data of one
 * server-sent event on the held session.
 */
package com.caltetix.galvevia.server.handlers

import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class SseSendLambda(private val session: ServerSSESession) {
    suspend operator fun invoke(
        serializer: KSerializer<Any?>,
        value: Any?
    ) = session.send(ServerSentEvent(Json.encodeToString(serializer, value)))
}
