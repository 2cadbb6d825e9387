/*
 * Adapts two suspend functions into a Ktor route handler. The getter pulls input from the call,
 * the wrapper turns that input into a status and a response body, and any thrown exception becomes
 * a JSON ErrorResponse instead.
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

internal class WrappedRouteHandler(
    private val wrapper: suspend (Any?) -> Pair<HttpStatusCode, Any>,
    private val getter: suspend RoutingCall.() -> Any?
) : suspend RoutingContext.() -> Unit {
    /**
     * The getter always runs before the wrapper, so an exception in either one reaches the same
     * catch blocks.
     */
    override suspend fun invoke(call: RoutingContext) {
        try {
            val data = getter(call.call)
            val res = wrapper(data)

            // The status is set first so that respond sends the body with the wrapper's status.
            call.call.response.status(res.first)
            call.call.respond(res.second)
        } catch (e: RouteError) {
            // A RouteError supplies its own status, and a null message becomes "Unknown error".
            RouteError.logger.info("Route error: ${e.message}")

            call.call.respondText(
                text = Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
                contentType = ContentType.Application.Json,
                status = e.status
            )
        } catch (e: BadRequestException) {
            // This catch must stay above the generic Exception catch, or malformed requests would
            // get a 500 instead of a 400.
            RouteError.logger.info("Bad request exception: ${e.message}")

            call.call.respondText(
                text = Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.BadRequest
            )
        } catch (e: Exception) {
            // Any other exception sends a fixed 500 message; its details are only logged.
            RouteError.logger.error("Unhandled exception in route", e)
            e.printStackTrace()

            call.call.respondText(
                text = Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
                contentType = ContentType.Application.Json,
                status = HttpStatusCode.InternalServerError
            )
        }
    }
}
