/*
 * Serves a CSE route over a WebSocket: parameters come from the call, extra and setup run once in
 * that order, then each incoming frame is decoded as an Event and handed to handler. Route errors
 * close the socket with their own code, and other exceptions close it with an internal-error code.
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

/**
 * Event is reified so deserialize can see the target type at runtime, which requires the function
 * to be inline.
 */
suspend inline fun <Params, Inter, Setup, reified Event> DefaultWebSocketServerSession.cseAdminSocket(
    api: CSERoute<Params, *, Event, *>,
    crossinline extra: suspend (ApplicationCall, Params) -> Inter,
    crossinline setup: suspend (Params, Inter) -> Setup,
    crossinline handler: suspend (Params, Inter, Setup, Event) -> Unit
) {
    try {
        // A null result becomes a route error, so the client is closed with INVALID_REQUEST.
        val params = api.extractParams(call.parameters)
            ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)

        val inter = extra(call, params)

        val converter = KotlinxWebsocketSerializationConverter(Json)
        val setupData = setup(params, inter)
        // Frames are handled one at a time, and handler finishes each event before the next frame
        // is read.
        for (frame in incoming) {
            val event = converter.deserialize<Event>(frame)
            handler(params, inter, setupData, event)
        }
    } catch (_: ClosedReceiveChannelException) {
        // The client closed the connection; nothing left to do.
    }
    catch (e: RouteError.CSERouteError) {
        val reason = CloseReason(e.code, e.message ?: "Unknown error")
        close(reason)
    }
    catch (e: Exception) {
        val reason = CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error")
        close(reason)
    }
}
