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

// Builds a route handler: reads the request with getter, passes it to wrapper and responds with the resulting status and body; errors become JSON error responses.
inline fun <T, reified TRes: Any> wrapper(crossinline getter: suspend (RoutingCall) -> T, crossinline wrapper: suspend (T) -> Pair<HttpStatusCode, TRes>): suspend RoutingContext.() -> Unit = {
    try {
        // The getter runs inside the try, so a body it cannot read raises BadRequestException and
        // gets the 400 reply below.
        val result = wrapper(getter(call))
        // Status is set before respond, which sends it with the body.
        call.response.status(result.first)
        call.respond(result.second)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            text = Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            contentType = ContentType.Application.Json,
            status = e.status,
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        // The client gets a fixed message; the exception detail only reaches the log.
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.BadRequest,
        )
    } catch (e: Exception) {
        // Must stay last, or it would catch RouteError and BadRequestException first.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.InternalServerError,
        )
    }
}
