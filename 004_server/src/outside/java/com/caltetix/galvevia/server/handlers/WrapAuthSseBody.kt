/*
 * Runs one server-sent-event stream: it starts a heartbeat, parses the route parameters, derives a
 * value with extra, builds a bus through prepare and collects the flow that extract returns. Each
 * collected value goes to handler, whose send callback encodes events with the bus serializer.
 * Cancellation runs onCancel before rethrowing, while parameter and route errors close the
 * session.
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
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json

suspend fun <Params: Any, A: Any, E: SSEEvent, I: Any> ServerSSESession.wrapAuthSseBody(
    api: SSERoute<Params, E>,
    extra: suspend (ApplicationCall, Params) -> I,
    prepare: suspend (I?, Params, suspend () -> Connection?) -> SSEBus<E>,
    extract: suspend (SSEBus<E>, I, Params) -> SharedFlow<A>,
    onCancel: suspend (SSEBus<E>, I, Params, cause: CancellationException?) -> Unit,
    handler: suspend (A, send: suspend (E) -> Unit) -> Unit
) {
    try {
        heartbeat(wrapSseHeartbeat)

        val params = api.extractParams(call.parameters)
        // Thrown as RouteError so the catch below closes the stream, which has already started.
        if (params == null) throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)
        val inter = extra(call, params)
        // The authentication lookup is passed lazily so prepare decides when to run it
        val bus = prepare(inter, params) { authInner() }
        val stream = extract(bus, inter, params)

        try {
            // Collecting a SharedFlow never completes normally, so this loop ends only through an
            // exception such as cancellation.
            stream.collect { value ->
                handler(value) { event ->
                    println("[SSE ${api.pattern}]: sending event!")
                    val ev = ServerSentEvent(Json.encodeToString(bus.serializer, event))
                    send(ev)
                }
            }
        } catch (e: CancellationException) {
            onCancel(bus, inter, params, e)
            // Rethrowing after cleanup lets coroutine cancellation keep propagating.
            throw e
        }
    } catch (e: BadRequestException) {
        // Bad requests end the stream by closing the session instead of propagating the exception.
        close()
    } catch (e: RouteError) {
        close()
    }
}
