/*
 * Wraps an admin-only Ktor route: it reads the caller's user id from a JWT claim, gets a User from
 * deleteAdminUser inside a database transaction, rejects non-admins, then runs getter to read the
 * request and wrapper to build the status and body. Failures become JSON ErrorResponse bodies:
 * RouteError keeps its own status, BadRequestException gives 400, and anything else gives 500.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

private suspend inline fun <T, reified TRes : Any> RoutingContext.wrapAdminRoute(wrapper: suspend (User, T) -> Pair<HttpStatusCode, TRes>, getter: suspend (RoutingCall) -> T) {
    try {
        val token = call.principal<JWTPrincipal>()
        // A missing principal, payload or claim all become null here, so each case gives 401
        // instead of a null pointer error.
        val tok = token?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction {
            deleteAdminUser(tok)
        }
        // The admin check runs before getter, so a non-admin gets 403 even when the request body
        // is malformed.
        if (!user.isAdmin()) throw RouteError("Admin access required", HttpStatusCode.Forbidden)
        val param = getter(call)
        val (status, response) = wrapper(user, param)
        // Setting the status first means the wrapper's chosen code goes out with the body.
        call.response.status(status)
        call.respond(response)
    } catch(e: RouteError) {
        RouteError.logger.info("Route error: " + e.message)
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json, e.status)
    } catch(e: BadRequestException) {
        // Raised when the request cannot be read; its message is only logged, and the client gets
        // a fixed text.
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch(e: Exception) {
        // This catch-all keeps internal details out of the response, while the log keeps the stack
        // trace.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
