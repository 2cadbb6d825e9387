/*
 * Runs one server-sent event route. It starts heartbeats, extracts the route parameters, and
 * passes them through the extra, prepare and extract steps to get a bus and a shared flow. It then
 * feeds each flow value to the handler until the coroutine is cancelled. Parameter and bad-request
 * errors end by closing the session.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import java.util.concurrent.CancellationException
import io.ktor.server.application.ApplicationCall

suspend inline fun ServerSSESession.wrapSseHandler(
    api: SSERoute,
    extra: suspend (ApplicationCall, Any) -> Any,
    prepare: suspend (Any, Any, suspend (KSerializer<Any?>, Any?) -> Unit) -> Any,
    extract: suspend (SSEBus, Any, Any) -> Any,
    onCancel: suspend (SSEBus, Any, Any, CancellationException) -> Unit,
    noinline handler: suspend (Any?, Any) -> Unit,
) {
    try {
        heartbeat(heartbeatEvent)

        // If the parameters can't be extracted, the already started event stream is closed, as no
        // status or JSON error can follow it.
        val param = api.extractParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)
        val intermediary = extra(call, param)
        // prepare receives a sender that JSON-encodes values onto this session, and its result
        // must be an SSEBus or the cast throws.
        val bus = prepare(intermediary, param, SseSendLambda(this)::invoke) as SSEBus
        val stream = extract(bus, intermediary, param) as SharedFlow<*>

        try {
            // Collecting a SharedFlow never completes normally, so this runs until cancellation or
            // an error.
            stream.collect(WrapSseCollector(handler, api, this, bus))
        } catch (err: CancellationException) {
            onCancel(bus, intermediary, param, err)
            // Rethrowing keeps cancellation propagating once onCancel has run.
            throw err
        }
    } catch (e: BadRequestException) {
        close()
    } catch (e: RouteError) {
        close()
    }
}
