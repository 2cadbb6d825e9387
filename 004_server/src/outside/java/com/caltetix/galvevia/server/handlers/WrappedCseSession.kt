/*
 * Drives one websocket session for a CSE route: params come from the call, extra derives an
 * intermediate value from them, and setup builds a per-session value before any frame is read.
 * Each frame is decoded into a WSEvent and handed to handler along with all three values, and
 * route errors close the socket with their own code.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.util.reflect.TypeInfo
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

internal class WrappedCseSession<X, P, E> (
    private val api: CSERoute<X, P, E>,
    private val extra: suspend (ApplicationCall, P) -> X,
    private val setup: suspend (P, X) -> E,
    private val handler: suspend (P, X, E, WSEvent) -> Unit,
    private val onClose: suspend (P, X, E) -> Unit)
{
    suspend operator fun invoke(session: DefaultWebSocketServerSession) {
        try {
            // Null params stop the session before extra or setup run.
            val params = api.extractParams(session.call.parameters)
                ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)

            val inter = extra(session.call, params)
            val converter = KotlinxWebsocketSerializationConverter(Json.Default)
            // If setup throws, onClose is never called for this session.
            val extraValue = setup(params, inter)

            // onClose runs whether the frame loop ends normally or with an error
            try {
                for (frame in session.incoming) {
                    // If decoding throws, the loop ends, onClose still runs, and the socket closes
                    // as an internal error.
                    val event = converter.deserialize(Charsets.UTF_8, TypeInfo(WSEvent::class), frame) as WSEvent
                    handler(params, inter, extraValue, event)
                }
            } finally {
                onClose(params, inter, extraValue)
            }
        } catch (e: RouteError.CSERouteError) {
            session.close(CloseReason(e.code, e.message ?: "Unknown error"))
        } catch (e: Exception) {
            session.close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
        }
    }
}
