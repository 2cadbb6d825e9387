/*
 * Runs one websocket session for a CSE route: parameters come from the call, extra builds a value
 * from them, setup runs once, and each incoming frame is then decoded and passed to the handler
 * along with those results. Failures close the session with a reason instead of propagating.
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
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json

class WrapAuthCseBody<Args:Any, Setup:Any, In:Any>(
    private val api: CSERoute<Args>,
    private val extra: suspend (ApplicationCall, Args) -> Setup,
    private val setup: suspend (Args, Setup) -> Any?,
    private val handler: suspend (Args, Setup, Any?, In) -> Unit,
    // type of the incoming events decoded from each frame
    private val eventType: TypeInfo
) : suspend DefaultWebSocketServerSession.() -> Unit {
    override suspend fun invoke(session: DefaultWebSocketServerSession) {
        try {
            // A null result means the parameters did not match, and the thrown error is caught
            // below to close with an invalid-request code.
            val params = api.extractParams(session.call.parameters)
                ?: throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}", CloseReasons.INVALID_REQUEST)

            val inter = extra(session.call, params)

            val converter = KotlinxWebsocketSerializationConverter(Json.Default)

            // This runs once per session, so all frames share its value.
            val setupVal = setup(params, inter)
            for (frame in session.incoming) {
                @Suppress("UNCHECKED_CAST")
                val data = converter.deserialize(Charsets.UTF_8, eventType, frame) as In
                handler(params, inter, setupVal, data)
            }
        } catch(e: ClosedReceiveChannelException) {
            // the peer closed the connection; nothing left to do
        } catch(e: RouteError.CSERouteError) {
            val reason = CloseReason(e.code, e.message ?: "Unknown error")
            session.close(reason)
        } catch(e: Exception) {
            // Any other failure, including one from extra, setup or the handler, closes with the
            // internal-error code.
            val reason = CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error")
            session.close(reason)
        }
    }
}
