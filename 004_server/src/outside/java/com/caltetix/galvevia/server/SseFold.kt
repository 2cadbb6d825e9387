/*
 * Unpacks one bus delivery, handing a project event to the sender.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode

suspend fun sseFold(event: Either<SSEBus.Cancellation, ProjectEvent>, sender: suspend (ProjectEvent) -> Unit) = when(event) {
    is Either.Value -> sender(event.value)
    is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
}
