/*
 * Provides a Ktor route helper that runs a handler in two stages: the getter reads input from the
 * call, and the wrapper turns it into a status and a body. Failures go to three catch branches,
 * each of which answers with a JSON ErrorResponse.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Loads the input from the call, runs the handler and maps any failure to a JSON error response.
suspend inline fun <T, reified TRes : Any> RoutingContext.handleDelete(
    getter: suspend (RoutingCall) -> T,
    wrapper: suspend (T) -> Pair<HttpStatusCode, TRes>
) {
    // The getter and the wrapper both run inside this try, so a failure in either one reaches the
    // same catch chain.
    try {
        val result = getter(call)
        val (status, x) = wrapper(result)
        // The status is set before respond, so the body is sent with the status the wrapper chose.
        call.response.status(status)
        call.respond(x)
    } catch (e: RouteError) {
        // The response code comes from the RouteError itself, and a null message becomes "Unknown
        // error".
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        // The exception message is only logged here; the client gets a fixed text with 400.
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    } catch (e: Exception) {
        // Any other exception is logged with its stack trace and answered with 500, without
        // passing its details to the client.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
