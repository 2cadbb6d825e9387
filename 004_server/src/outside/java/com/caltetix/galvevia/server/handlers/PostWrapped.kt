/*
 * Wraps a route handler in two stages: the getter reads from the call, and its result, which may
 * be null, is the wrapper's only input; the wrapper picks the status and body.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ErrorResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// Runs getter and wrapper on the call and responds; failures are mapped to a JSON ErrorResponse.
suspend fun RoutingContext.postWrapped(getter: suspend (ApplicationCall) -> Any?, wrapper: suspend (Any?) -> Pair<HttpStatusCode, Any>) =
    try {
        // An exception thrown by either stage skips the response and is answered by the matching
        // catch below.
        val (status, body) = wrapper(getter(call))
        call.response.status(status)
        call.respond(body)
    }catch (e: RouteError) {
        // The status sent comes from the RouteError itself.
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(
            ErrorResponse(e.message ?: "Unknown error")
        ), ContentType.Application.Json, e.status)
    }catch (e: BadRequestException) {
        // Ktor's parse detail is only logged; the client gets a fixed 400 message.
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(
            ErrorResponse("The request sent was not properly formed.")
        ), ContentType.Application.Json, HttpStatusCode.BadRequest)
    }catch (e: Exception) {
        // This clause stays last because it would otherwise catch BadRequestException first.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
