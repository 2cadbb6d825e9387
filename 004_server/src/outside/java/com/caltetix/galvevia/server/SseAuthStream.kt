package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

/**
 * Runs one authenticated SSE stream. It parses params, authorizes, prepares the bus, then forwards
 * items until cancelled. Route errors close the stream, which has already started.
 */
suspend fun<Auth, Item, Ident: Any> ServerSSESession.sseAuthStream(
    api: SSERoute<Auth, *, *, Item, Ident>,
    extra: suspend ApplicationCall.(Ident) -> Auth,
    prepare: suspend Auth.(Ident, suspend (String) -> Unit) -> SSEBus<Item>,
    extract: suspend SSEBus<Item>.(Auth, Ident) -> SharedFlow<Either<SSEBus.Cancellation, Item>>,
    onCancel: suspend SSEBus<Item>.(Auth, Ident, CancellationException) -> Unit,
    handler: suspend (Either<SSEBus.Cancellation, Item>, suspend (Item) -> Unit) -> Unit,
) {
    try {
        heartbeat { }
        // Missing or malformed params close the stream.
        val params = api.extractParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)
        val auth = call.extra(params)

        val bus = auth.prepare(params) { data -> send(data) }

        val stream = bus.extract(auth, params)

        try {
            // SharedFlow collection never completes normally, so this loop ends only by
            // cancellation or by an exception thrown from handler.
            stream.collect { msg ->
                handler(msg) { item -> send(Json.encodeToString(api.serializer, item)) }
            }
        }
        catch(e: CancellationException) {
            // Only cancellation during collection triggers this cleanup, not failures before it.
            bus.onCancel(auth, params, e)
            // rethrown so the cancellation still propagates
            throw e
        }
    } catch(e: BadRequestException) {
        close()
    } catch(e: RouteError) {
        close()
    }
}
