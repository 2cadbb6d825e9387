/*
 * Runs a route in two stages: getter pulls a value from the routing call, and wrapper turns that
 * value into a status and a body. The status is set before the body is sent. Failures are sent as
 * JSON ErrorResponse bodies: RouteError keeps its own status, BadRequestException gets 400 and any
 * other Exception gets 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.TokenResponse
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PostRouteHandler(
    private val wrapper: suspend (Any?) -> Pair<HttpStatusCode, Any>,
    private val getter: suspend (RoutingCall) -> Any?
) {
    // Runs getter and wrapper on the call and maps failures to JSON error responses.
    suspend fun RoutingContext.handle() {
        try {
            // The labels are needed because handle is a member extension: getter belongs to the
            // handler, while call belongs to the routing context.
            val value = this@PostRouteHandler.getter(this@handle.call)
            val (status, x) = wrapper(value)
            call.response.status(status)

            // The body is serialized with TokenResponse type info, whatever type wrapper returned.
            call.respond(x, typeInfo<TokenResponse>())
        } catch (e: RouteError) {
            RouteError.logger.info("Route error: ${e.message}")
            // A RouteError without a message falls back to a fixed text.
            val resp = ErrorResponse(e.message ?: "Unknown error")
            call.respondText(Json.encodeToString(resp), ContentType.Application.Json, e.status)
        } catch (e: BadRequestException) {
            RouteError.logger.info("Bad request exception: ${e.message}")
            val resp = ErrorResponse("The request sent was not properly formed.")
            call.respondText(Json.encodeToString(resp), ContentType.Application.Json, HttpStatusCode.BadRequest)
        } catch (e: Exception) {
            RouteError.logger.error("Unhandled exception in route", e)
            e.printStackTrace()
            val resp = ErrorResponse("The server could not process your request due to an internal error.")
            call.respondText(Json.encodeToString(resp), ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }
}
