/*
 * Runs one WebSocket session for a client-sent-event route. It first reads the route parameters,
 * then derives an intermediate value from the call, then builds per-connection state from both, in
 * that order. After that it decodes each incoming frame as a ClientMonitorEvent and passes it to
 * the handler together with all three values. Route errors close the socket with their own code,
 * other exceptions close it as an internal error, and a closed channel just returns.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.ClientMonitorEvent
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.util.reflect.typeInfo
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json

suspend fun DefaultWebSocketServerSession.cseAuthSession(
    api: CSERoute,

    extra: suspend ApplicationCall.(Any) -> Any,
    setup: suspend (Any, Any) -> Any,
    handler: suspend (Any, Any, Any, ClientMonitorEvent) -> Unit
) {
    try {
        val parms = api.extractParams(call.parameters)
        // Missing parameters are rejected with INVALID_REQUEST before any frame is read.
        if (parms == null)
            throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)

        val inter = call.extra(parms)
        val converter = KotlinxWebsocketSerializationConverter(Json)

        val state = setup(parms, inter)

        // Frames are handled one at a time, so a suspended handler delays reading the next frame.
        // The loop ends normally when the client closes.
        for (frame in incoming) {
            // A frame that fails to decode throws here. The generic catch then closes the entire
            // session with INTERNAL_ERROR.
            val message = converter.deserialize(Charsets.UTF_8, typeInfo<ClientMonitorEvent>(), frame) as ClientMonitorEvent
            handler(parms, inter, state, message)
        }
    } catch (e: ClosedReceiveChannelException) {
        return
    } catch (e: RouteError.CSERouteError) {
        val msg = e.message ?: "Unknown error"
        // Uses the error's own code, for example CONFLICT from deliverClientMonitorEvent.
        close(CloseReason(e.code, msg))
    } catch (e: Exception) {
        val msg = e.message ?: "Unknown error"
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, msg))
    }
}
