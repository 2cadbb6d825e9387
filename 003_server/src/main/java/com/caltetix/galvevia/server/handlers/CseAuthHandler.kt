/*
 * Serves one websocket session for a CSE route. It reads the route parameters from the call,
 * builds a per-call value with `extra` and a session value with `setup`, then decodes each
 * incoming frame as JSON into `eventType` and passes it to `handler`. Route errors close the
 * socket with their own code, other exceptions close it with an internal-error code, and a closed
 * incoming channel ends the session quietly.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import io.ktor.server.application.ApplicationCall
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.util.reflect.TypeInfo
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close
import io.ktor.serialization.kotlinx.KotlinxWebsocketSerializationConverter
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

class CseAuthHandler<P : Any, I : Any, SS : Any, IE : Any>(
    private val api: CSERoute<P, *>,
    private val extra: suspend (call: ApplicationCall, params: P) -> I,
    private val setup: suspend (params: P, inter: I) -> SS,
    private val handler: suspend (params: P, inter: I, ses: SS, incoming: IE) -> Unit,
    // type of the events decoded from incoming frames
    private val eventType: TypeInfo,
) {
    suspend fun run(session: DefaultWebSocketServerSession) {
        try {
            // A null result becomes a route error with INVALID_REQUEST, so the socket closes
            // before `extra` or `setup` runs.
            val params = api.extractParams(session.call.parameters) ?:
                throw RouteError.CSERouteError("Missing or malformed parameters for CSE ${api.pattern}",
                                               CloseReasons.INVALID_REQUEST
                )

            val inter = extra(session.call, params)
            val converter = KotlinxWebsocketSerializationConverter(Json)

            // Runs once, before any frame is read.
            val extraResult = setup(params, inter)

            // Frames are handled one at a time, and the next frame is not read until `handler`
            // returns.
            for (frame in session.incoming) {
                @Suppress("UNCHECKED_CAST")
                val event = converter.deserialize(Charsets.UTF_8, eventType, frame) as IE
                handler(params, inter, extraResult, event)
            }
        } catch (_: ClosedReceiveChannelException) {
            /* ignore */
        } catch (e: RouteError.CSERouteError) {
            session.close(CloseReason(e.code, e.message ?: "Unknown error"))
        } catch (e: Exception) {
            // Catches any other exception, including a frame that fails to decode, and closes the
            // socket with its message.
            session.close(CloseReason(CloseReason.Codes.INTERNAL_ERROR, e.message ?: "Unknown error"))
        }
    }
}
