/*
 * Passes each home event from the bus to the sender, while a bus cancellation throws a Locked
 * route error that ends the stream.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode

suspend fun sseAuthForward(
    msg: Either<SSEBus.Cancellation, HomeEvent>,
    sender: suspend (HomeEvent) -> Unit
) {
    when(msg) {
        is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
        is Either.Value -> sender(msg.value)
    }
}
