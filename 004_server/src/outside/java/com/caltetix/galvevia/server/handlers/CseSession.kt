/*
 * Runs one WebSocket session for a CSE route. Parameters are parsed from the call, then extra and
 * setup build per-session values. Each incoming frame is decoded as UTF-8 JSON into IRaw and
 * passed to handler, and onClose runs when the frame loop ends.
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

import kotlin.text.Charsets

import kotlinx.serialization.json.Json

internal suspend inline fun <M, E, S, reified IRaw, ORaw> DefaultWebSocketServerSession.runCseSession(
    api: CSERoute<M, IRaw>,
    extra: suspend (ApplicationCall, M) -> E,
    setup: suspend (M, E) -> S,
    handler: suspend (M, E, S, IRaw) -> ORaw,
    onClose: suspend (M, E, S) -> Unit,
) {
    try {
        val params = api.extractParams(call.parameters)
            ?: throw RouteError.CSERouteError(
                "Missing or malformed parameters for CSE ${api.pattern}",
                CloseReasons.INVALID_REQUEST
            )
        val inter = extra(call, params)

        val converter = KotlinxWebsocketSerializationConverter(Json)

        val result = setup(params, inter)
        // onClose runs whether the loop ends because the socket closed or because decoding or the
        // handler threw. It does not run if setup itself fails.
        try {
            for (frame in incoming) {
                val payload = converter.deserialize<IRaw>(frame, Charsets.UTF_8)
                handler(params, inter, result, payload)
            }
        } finally { onClose(params, inter, result) }
    } catch (e: RouteError.CSERouteError) {
        // Route errors close with their own code. Any other exception closes with INTERNAL_ERROR.
        close(CloseReason(e.code, e.message ?: "Unknown error"))
    } catch (e: Exception) {
        close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
    }
}
