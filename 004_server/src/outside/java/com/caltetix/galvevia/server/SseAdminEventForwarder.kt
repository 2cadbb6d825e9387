/*
 * Forwards each bus item to the sender when it carries an admin event.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode

suspend fun sseAdminEventForwarder(event: Either<SSEBus.Cancellation, AdminEvent>, sender: suspend (AdminEvent) -> Unit) {
    when (event) {
        // a cancellation on the bus ends the stream
        is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
        is Either.Value -> {
            // Only a Value reaches the sender, so the client receives real events only.
            sender(event.value);
        }
    }
}
