/*
 * Runs a route's request getter and its handler inside one error boundary and turns the result, or
 * any Exception, into a response. The parsed request flows from getter to wrapper, and the status
 * and body that wrapper returns are sent. A RouteError keeps its own message and status, a
 * BadRequestException becomes a generic 400, and any other exception becomes a generic 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HandshakeResponse
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json

/**
 * Wraps a route handler to catch exceptions and respond with appropriate error messages.
 */
suspend fun RoutingContext.wrapRoute(getter: suspend (RoutingCall) -> Any, wrapper: suspend (Any) -> Pair<HttpStatusCode, HandshakeResponse>) {
    try {
        val req = getter(call)

        val (status, x) = wrapper(req)

        // The status is set before the body is sent, so the handler's chosen code goes out with
        // it.
        call.response.status(status)
        call.respond(x)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // A missing-parameter failure from nonQueryArgs lands here and is sent as 400 with its own
        // message.
        call.respondText(
            Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse.serializer(), ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    } catch (e: Exception) {
        // The catch clauses are tried in order, so only exceptions that are neither RouteError nor
        // BadRequestException reach this 500 reply.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()

        call.respondText(
            Json.encodeToString(ErrorResponse.serializer(), ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
