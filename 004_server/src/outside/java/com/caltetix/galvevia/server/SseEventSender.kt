/*
 * Sends one project event to an SSE session by encoding it to JSON with the given serializer and
 * using the result as the event's data, with no event name or id.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

class SseEventSender(private val session: ServerSSESession) {
    suspend operator fun invoke(serializer: KSerializer<ProjectEvent>, it: ProjectEvent) {
        session.send(ServerSentEvent(Json.encodeToString(serializer, it)))
    }
}
