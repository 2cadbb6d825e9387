/*
 * Runs a WebSocket session for a CSE route. It parses the route parameters, then computes the
 * extra value and the state once, then decodes each incoming frame as TEvent with kotlinx JSON and
 * passes it to the handler. Route errors close the socket with their own code, other exceptions
 * close it with INTERNAL_ERROR, and a closed receive channel ends quietly.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import io.ktor.serialization.deserialize
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json

suspend inline fun <P, E, S, reified TEvent> DefaultWebSocketServerSession.cse(
    api: CSERoute<P, E, S>,
    extra: suspend (ApplicationCall, P) -> E,
    setup: suspend (P, E?) -> S,
    handler: suspend (P, E?, S, TEvent) -> Unit
) {
    try {
        // If extractParams returns null, this becomes a CSERouteError, so the socket closes with
        // INVALID_REQUEST.
        val params = api.extractParams(call.parameters)
            ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)

        val inter: E? = extra(call, params)

        val converter = KotlinxWebsocketSerializationConverter(Json)
        val state = setup(params, inter)

        for (frame in incoming) {
            // Decoding to TEvent needs a reified type, which is why the function is inline.
            val event = converter.deserialize<TEvent>(frame)

            handler(params, inter, state, event)
        }
    } catch (e: ClosedReceiveChannelException) {
        // ignore (normal disconnect)
    } catch (e: RouteError.CSERouteError) {
        close(CloseReason(e.code, e.message ?: "Unknown error"))
    } catch (e: Exception) {
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
    }
}
