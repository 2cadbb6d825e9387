/*
 * Runs a WebSocket session for a CSE route: it parses the route parameters, derives an
 * intermediate value from the call, then has setup produce an auth value. Each incoming frame is
 * then deserialized as JSON into CIn and passed to the handler. Route errors close the socket with
 * their own code, and any other exception closes it with INTERNAL_ERROR.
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
import kotlinx.serialization.json.Json

suspend inline fun <Params, Inter, Auth, reified CIn> DefaultWebSocketServerSession.cseAuthSession(
    api: CSERoute<Params, CIn>,
    extra: suspend (ApplicationCall, Params) -> Inter,
    setup: suspend (Params, Inter) -> Auth,
    handler: suspend (Params, Inter, Auth, CIn) -> Unit,
    onClose: suspend (Params, Inter, Auth) -> Unit,
) {
    try {
        val params = api.extractParams(call.parameters)
                ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)
        val inter = extra(call, params)
        val conv = KotlinxWebsocketSerializationConverter(Json)
        val auth = setup(params, inter)

        try {
            for (frame in incoming) {
                // CIn must be reified so deserialize can resolve its serializer at run time.
                val event = conv.deserialize<CIn>(frame)
                handler(params, inter, auth, event)
            }
        } finally {
            // This is reached only after setup has succeeded, so a failure in extra or setup never
            // calls onClose.
            onClose(params, inter, auth)
        }
    } catch (e: RouteError.CSERouteError) {
        close(CloseReason(e.code, e.message ?: "Unknown error"))
    } catch (e: Exception) {
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
    }
}
