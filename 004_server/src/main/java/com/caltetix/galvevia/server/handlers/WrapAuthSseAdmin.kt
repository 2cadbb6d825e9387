package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import io.ktor.sse.ServerSentEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Runs an SSE stream: extracts the route parameters, prepares the event bus and forwards every
 * event of the extracted stream through [handler]. Request and route errors close the stream.
 */
suspend fun <I : Any, P : Any, E : Any, T : Any> ServerSSESession.wrapAuthSSE(
    api: SSERoute<P, E>,
    extra: suspend (ApplicationCall, P) -> I,
    prepare: suspend (I, P, suspend (KSerializer<E>, E) -> Unit) -> SSEBus<E>,
    extract: suspend (SSEBus<E>, I, P) -> SharedFlow<T>,
    onCancel: suspend (SSEBus<E>, I, P, CancellationException) -> Unit,
    handler: suspend (T, suspend (E) -> Unit) -> Unit
) {
    try {
        heartbeat(HeartbeatPeriod)

        // Null parameters become a RouteError, which closes the stream in the catch below.
        val params = api.extractParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)
        val inter = extra(call, params)

        val bus = prepare(inter, params) { ser, ev ->
            send(ServerSentEvent(Json.encodeToString(ser, ev)))
        }

        val stream = extract(bus, inter, params)
        try {
            // A SharedFlow collection never completes normally, so this only ends through
            // cancellation or an exception.
            stream.collect { ev ->
                handler(ev) { out ->
                    println("[SSE ${api.pattern}]: sending event!")
                    // Handler output is always encoded with bus.serializer. The sender given to
                    // prepare uses whatever serializer its caller passes.
                    send(ServerSentEvent(Json.encodeToString(bus.serializer, out)))
                }
            }
        }
        catch (e: CancellationException) {
            onCancel(bus, inter, params, e)
            // Rethrown after onCancel so the coroutine still ends as cancelled. onCancel runs only
            // for cancellation during collection, not during prepare or extract.
            throw e
        }
    }
    // The event stream has already started here, so no status or JSON body can follow; the
    // stream is closed instead, which the client takes as its end.
    catch (e: BadRequestException) {
        close()
    }
    catch (e: RouteError) {
        close()
    }
}
