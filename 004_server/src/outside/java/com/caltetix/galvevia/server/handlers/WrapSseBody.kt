/*
 * Runs one server-sent-events session for a route, with the caller's callbacks doing the
 * route-specific work. The route parameters are parsed first, then fed through extra, prepare and
 * extract in that order, each receiving the earlier results. Every event from the resulting flow
 * goes to the handler, which sends JSON-encoded events back to the client.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

suspend fun ServerSSESession.wrapSseBody(
    api: SSERoute<*, *>,
    extra: suspend (call: ApplicationCall, params: Any) -> Any,
    prepare: suspend (inter: Any, params: Any, send: suspend (serializer: KSerializer<Any>, evt: Any) -> Unit) -> SSEBus<*>,
    extract: suspend (bus: SSEBus<*>, inter: Any, params: Any) -> SharedFlow<Any>,
    onCancel: suspend (bus: SSEBus<*>, inter: Any, params: Any, e: CancellationException) -> Unit,
    handler: suspend (evt: Any, send: suspend (msg: Any) -> Unit) -> Unit
) {
    // The empty block keeps the heartbeat's default settings.
    heartbeat { }

    // Failures in parameters, extra, prepare or extract happen before any event is sent, but after
    // the stream has started, so they close the stream.
    try {
        val params = api.extractParams(call.parameters)
            ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)

        val inter = extra(call, params)

        // This send encodes with whatever serializer prepare passes, unlike the handler's send,
        // which always uses the bus's serializer.
        val bus = prepare(inter, params) { serializer, event ->
            val data = Json.encodeToString(serializer, event)
            send(ServerSentEvent(data))
        }

        val stream = extract(bus, inter, params)

        // The stream never completes normally; only cancellation ends it.
        try {
            stream.collect { evt -> handler(evt, { msg ->
                println("[SSE ${api.pattern}]: sending event!")
                // The handler's messages must match the bus's serializer type, or encoding fails
                // at runtime.
                val data = Json.encodeToString(bus.serializer as KSerializer<Any>, msg)
                send(ServerSentEvent(data))
            } ) }
        } catch (e: CancellationException) {
            onCancel(bus, inter, params, e)
            // Rethrowing after cleanup lets cancellation keep propagating and end the session
            // coroutine.
            throw e
        }

    } catch (e: BadRequestException) {
        close()
    } catch (e: RouteError) {
        close()
    }
}
