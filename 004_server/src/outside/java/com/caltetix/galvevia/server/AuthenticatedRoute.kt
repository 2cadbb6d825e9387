/*
 * Runs an authenticated route handler and sends its result as the response. It reads the user id
 * claim from the JWT principal, loads the user inside an Exposed transaction, parses the request
 * with the getter, then passes both to the wrapper, whose status and body are sent. Failures
 * become JSON ErrorResponse bodies.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

// Resolves the user from the JWT claim, runs the handler and maps errors to JSON error responses.
suspend fun RoutingContext.authenticatedRoute(
    wrapper: suspend (User, Any) -> Pair<HttpStatusCode, HomeResponse>,
    getter: suspend (RoutingCall) -> Any,
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        // A missing principal or claim throws RouteError with 401, which the first catch sends
        // back.
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            findUser(userId)
        }

        // The request is parsed only after the user lookup, so a missing claim gives 401 even if
        // the body is malformed.
        val req = getter(call)
        val (status,x) = wrapper(user, req)
        // Sets the wrapper's status before the body is sent.
        call.response.status(status)
        call.respond(x)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // Uses the RouteError's own status; a null message becomes "Unknown error".
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        // Catches are tried in order, so this sends a generic 500 for any exception not matched
        // above.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
