package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode

/**
 * Handles internal SSE events from the associated [SSEBus] and processes them according to the normal relaying logic.
 *
 * If the event is an [Either.Error], this throws a [RouteError] with status Locked.
 * Otherwise, this is sent with the given [sender].
 */
suspend fun forwardSseEvent(ev: Either<SSEBus.Cancellation, ServerMonitorEvent>, sender: suspend (ServerMonitorEvent) -> Unit) {
    // An Error means the bus cancelled this subscriber; throwing ends collection with 423 Locked,
    // so nothing after it is forwarded.
    when (ev) {
        is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
        is Either.Value -> sender(ev.value)
    }
}
