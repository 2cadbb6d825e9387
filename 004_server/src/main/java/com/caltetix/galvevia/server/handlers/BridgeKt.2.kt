package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.server.routing.Route
import kotlinx.serialization.KSerializer

// SSE route wrapper for unauthenticated routes: checks the elevation and lets the bus
// built by prepare supply the events.
inline fun <reified TParams, reified TEvent> Route.sse(
    api: SSERoute<TParams, TEvent>,
    noinline prepare: suspend (TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>
) {
    // Routes with any elevation other than UN_AUTH fail here, when the route is set up rather than
    // on a request.
    require(api.elevation == Elevation.UN_AUTH) { "SSE ${api.pattern} can only be used with ${api.elevation}" }
    // Events pass to send unchanged, the bus is given unRegistered() in the third hook, and the
    // other hooks do nothing.
    wrapSSE(
        api,
        { _, _ -> },
        { _, params, sender -> prepare(params, sender) },
        { bus, _, _ -> bus.unRegistered() },
        { event, send -> send(event) },
        { _, _, _, _ -> }
    )
}
