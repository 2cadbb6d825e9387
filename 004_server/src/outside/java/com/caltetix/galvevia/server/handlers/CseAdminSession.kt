/*
 * Runs one websocket session for a CSE route: parameters are parsed, extras and state are built
 * once, each incoming JSON frame goes to the handler, and onClose runs after the frame loop ends,
 * before any failure becomes a close reason.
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

suspend fun DefaultWebSocketServerSession.cseAdminSession(
    api: CSERoute,
    extra: suspend (call: ApplicationCall, params: Any) -> Any?,
    setup: suspend (params: Any, extras: Any?) -> Any?,
    handler: suspend (params: Any, extras: Any?, state: Any?, message: Any) -> Unit,
    onClose: suspend (params: Any, extras: Any?, state: Any?) -> Unit
) {
    try {
        var err: Throwable? = null
        // Missing or malformed parameters throw a route error carrying INVALID_REQUEST, which the
        // outer catch turns into that close code.
        val params = api.extractParams(call.parameters) ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)
        val inter = extra(call, params)

        val format = KotlinxWebsocketSerializationConverter(Json)
        val state = setup(params, inter)

        try {
            for (frame in incoming) {
                val event = format.deserialize<Any>(frame)
                handler(params, inter, state, event)
            }
        } catch (e: Throwable) {
            // The error is held rather than thrown so onClose still runs with the same params,
            // extras and state; it is rethrown afterwards.
            err = e
        } finally {
            onClose(params, inter, state)
            err?.let { throw it }
        }
    } catch (e: RouteError.CSERouteError) {
        // This branch comes before the generic Exception branch, so the route error's own code is
        // kept; other exceptions close with INTERNAL_ERROR.
        close(CloseReason(e.code, e.message ?: "Unknown error"))
    } catch (e: Exception) {
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
    }
}
