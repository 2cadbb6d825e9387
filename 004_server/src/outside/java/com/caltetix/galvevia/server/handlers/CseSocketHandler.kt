/*
 * Serves one WebSocket connection for a CSE route. It takes the parameters from the call, builds
 * the extra value and then the per-connection context, and passes each decoded frame to the
 * handler in arrival order. Once setup has succeeded, onClose runs after the frame loop ends,
 * however it ends. Route errors close the socket with their own code, and any other exception
 * closes it as an internal error.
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

class CseSocketHandler<P: Any, S, E: Any>(
    private val api: CSERoute<P, S, E>,
    private val extra: suspend (call: ApplicationCall, params: P) -> S,
    private val setup: suspend (params: P, extra: S) -> Any,
    private val handler: suspend (params: P, extra: S, context: Any, event: E) -> Unit,
    private val onClose: suspend (params: P, extra: S, context: Any) -> Unit,
    // Type of the incoming events, used to deserialize each frame
    private val eventType: TypeInfo,
) {
    suspend operator fun invoke(session: DefaultWebSocketServerSession) {
        try {
            // A null result means the path parameters do not fit the route, so the socket closes
            // with the invalid-request reason.
            val params = api.extractParams(session.call.parameters) ?: throw RouteError.CSERouteError(
                "Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST
            )
            val interim = extra(session.call, params)

            val converter = KotlinxWebsocketSerializationConverter(Json)
            val sess = setup(params, interim)

            try {
                for (data in session.incoming) {
                    @Suppress("UNCHECKED_CAST")
                    val msg: E = converter.deserialize(Charsets.UTF_8, eventType, data) as E
                    handler(params, interim, sess, msg)
                }
            } finally {
                onClose(params, interim, sess)
            }
        } catch(e: RouteError.CSERouteError) {
            session.close(CloseReason(e.code, e.message ?: "Unknown error"))
        } catch (e: Exception) {
            session.close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
        }
    }
}
