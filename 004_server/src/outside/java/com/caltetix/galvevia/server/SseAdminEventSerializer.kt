/*
 * Sends one admin event on the session as a server-sent event whose data is the event JSON-encoded
 * with the given serializer.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import io.ktor.server.sse.ServerSSESession
import io.ktor.sse.ServerSentEvent
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

suspend fun ServerSSESession.sseAdminEventSerializer(serializer: KSerializer<AdminEvent>, event: AdminEvent) {
    send(ServerSentEvent(data=Json.encodeToString(serializer, event)))
}
