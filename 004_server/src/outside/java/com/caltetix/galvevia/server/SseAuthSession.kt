package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import io.ktor.sse.ServerSentEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json

/**
 * Parses the route parameters, builds the event bus for this session and streams the bus's events
 * to the client. RouteError and BadRequestException close the stream, as the started stream can
 * take no status.
 */
internal suspend fun <Params : Any, Extra> ServerSSESession.sseAuthSession(
    api: SSERoute<Params>,
    extra: suspend (ApplicationCall, Params) -> Extra,
    extract: suspend SSEBus<ProjectEvent>.(Extra, Params) -> SharedFlow<ProjectEvent>,
    prepare: suspend (Extra, Params, suspend (ServerSentEvent) -> Unit) -> SSEBus<ProjectEvent>,
    onCancel: suspend SSEBus<ProjectEvent>.(Extra, Params, CancellationException) -> Unit,
    handler: suspend (ProjectEvent, suspend (ProjectEvent) -> Unit) -> Unit
) {
    try {
        heartbeat { }

        // Parse params
        val params: Params = api.extractParams(call.parameters)
            ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}",
                HttpStatusCode.BadRequest)

        // Computed once per session and passed to prepare, extract and onCancel.
        val inter = extra(call, params)
        // The bus gets a callback that writes straight to this session
        val bus = prepare(inter, params) { send(it) }
        val stream = bus.extract(inter, params)

        try {
            stream.collect { ev ->
                handler(ev) { evo ->
                    println("[SSE ${api.pattern}]: sending event!")
                    // Each event the handler emits is JSON-encoded with the bus's serializer into
                    // one event; the handler may emit none or several per incoming event.
                    this@sseAuthSession.send(ServerSentEvent(Json.encodeToString(bus.serializer, evo)))
                }
            }
        } catch (e: CancellationException) {
            // Lets the bus clean up before the cancellation is rethrown, so the coroutine still
            // ends as cancelled.
            bus.onCancel(inter, params, e)
            throw e
        }
    } catch (e: BadRequestException) {
        close()
    }
    catch (e: RouteError) {
        close()
    }
}
