/*
 * Turns a CSE route into a Ktor WebSocket session handler. It parses the route parameters, derives
 * extra data from the call, runs setup once, then decodes each incoming frame into T for the
 * handler. Errors close the socket with a reason.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import io.ktor.serialization.deserialize
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json

/**
 * T is reified so the converter can deserialize frames into it; params, extra and state stay typed
 * for the handler.
 */
private inline fun <P : Any, reified T : Any, Em : Any, S : Any> wrapCSE(
    api: CSERoute<P>,
    noinline extra: suspend (ApplicationCall, P) -> Em,
    noinline setup: suspend (P, Em) -> S,
    noinline handler: suspend (P, Em, S, T) -> Unit,
): suspend DefaultWebSocketServerSession.() -> Unit = {
    try {
        // Null parameters become a route error, which closes the socket with the INVALID_REQUEST
        // code.
        val params = api.extractParams(call.parameters) ?: throw RouteError.CSERouteError(
            "Missing or malformed parameters for CSE ${api.pattern}",
            CloseReasons.INVALID_REQUEST
        )


        val extra = extra(call, params)
        val converter = KotlinxWebsocketSerializationConverter(Json.Default)

        // Setup runs once before any frame is read, and every handler call gets the same state.
        val state = setup(params, extra)

        for (frame: Frame in incoming) {
            // A frame that fails to decode throws out of the loop, ending the session through the
            // generic Exception branch.
            val event = converter.deserialize<T>(frame)
            handler(params, extra, state, event)
        }
    } catch (e: ClosedReceiveChannelException) {
        // The client went away; there is nobody left to notify.
    } catch (e: RouteError.CSERouteError) {
        close(CloseReason(e.code, e.message ?: "Unknown error"))
    } catch (e: Exception) {
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
    }
}
