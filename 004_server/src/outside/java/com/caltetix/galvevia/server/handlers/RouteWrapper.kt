/*
 * Wraps a Ktor route so each request runs a getter and then a wrapper, and answers with one
 * response. On success the wrapper's status and body are sent; exceptions are mapped by type to a
 * JSON ErrorResponse. The catch order matters: RouteError and BadRequestException must come before
 * the general Exception.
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

import kotlinx.serialization.json.Json

/**
 * Runs the getter on the call, passes its result to the wrapper and responds with the returned status and body.
 * Route errors, bad requests and any other exception are turned into a JSON [ErrorResponse].
 */
internal suspend inline fun <reified TRes : Any> RoutingContext.wrapped(
    crossinline getter: suspend (RoutingCall) -> Any?,
    crossinline wrapper: suspend (Any?) -> Pair<HttpStatusCode, TRes>
) {
    try {
        // The getter's result is untyped; the wrapper converts it and picks the status, e.g.
        // (HttpStatusCode.Created, body).
        val (status, result) = wrapper(getter(call))
        // The status is set first so that respond sends the body with it.
        call.response.status(status)
        call.respond(result)
    }
    catch (e: RouteError) {
        // A null message is sent as "Unknown error", with the status the error carries.
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    }
    catch (e: BadRequestException) {
        // The exception's message goes only to the log; the client gets fixed text with 400.
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    }
    catch (e: Exception) {
        // The internal details stay in the logs, and the client sees only a generic 500 message.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
