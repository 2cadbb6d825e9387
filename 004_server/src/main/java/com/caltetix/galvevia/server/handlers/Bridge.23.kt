package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.routing.Route
import io.ktor.server.websocket.receiveDeserialized
import io.ktor.server.websocket.webSocket
import kotlinx.serialization.KSerializer

// Admin-only SSE route: the authenticated user must be an admin.
inline fun<reified TParams, reified TEvent> Route.sseAdmin(
    api: SSERoute<TParams, TEvent>,
    noinline prepare: suspend (User, TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>
) {
    // Checked once at route registration, so a mismatched elevation fails startup rather than
    // individual requests.
    if(api.elevation != Elevation.ADMIN)
        throw IllegalArgumentException("SSE ${api.pattern} can only be used with ${api.elevation}")

    wrapAuthSSE(
        api,
        { user, _ -> if(!user.isAdmin) throw RouteError("Admin access required", HttpStatusCode.Forbidden) },
        prepare
    )
}

// Client-sent events over a websocket: setup once per connection, then handle each event until the socket closes.
inline fun<reified TParams, reified TEvent, TInter, TExtra> Route.wrapCSE(
    api: CSERoute<TParams, TEvent>,
    noinline extra: suspend (ApplicationCall, TParams) -> TInter,
    noinline setup: suspend (TParams, TInter) -> TExtra,
    noinline onClose: suspend (TParams, TInter, TExtra) -> Unit,
    noinline handler: suspend (TParams, TInter, TExtra, TEvent) -> Unit
) {
    webSocket(api.pattern) {
        val params = receiveDeserialized<TParams>()
        val inter = extra(call, params)
        // Failures in extra or setup happen before the try, so onClose is not called for them.
        val ex = setup(params, inter)
        // The loop has no normal exit. It ends only when receiving or the handler throws, and
        // onClose then runs before the exception propagates.
        try {
            while(true) handler(params, inter, ex, receiveDeserialized<TEvent>())
        }
        finally {
            onClose(params, inter, ex)
        }
    }
}
