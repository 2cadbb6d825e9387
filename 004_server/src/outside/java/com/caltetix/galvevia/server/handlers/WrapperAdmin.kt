/*
 * Wraps admin-only route logic so callers supply just a body reader and a handler. The resulting
 * handler reads the user id from the JWT claim, loads the user inside a database transaction,
 * rejects non-admins, then passes the getter's result to wrapper and responds with its status and
 * body. Each failure becomes a JSON ErrorResponse.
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

// Builds an admin-only route handler: resolves the JWT user, checks admin rights,
// reads the request via getter and responds with the status and body from wrapper.
internal inline fun <reified TRes : Any> wrapperAdmin(
    crossinline wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, TRes>,
    crossinline getter: suspend (RoutingCall) -> Any?
): suspend RoutingContext.() -> Unit = {
    try {
        // A missing principal, payload or claim all collapse to null here and become a 401 through
        // the RouteError catch below.
        val userId = call.principal<JWTPrincipal>()
            ?.payload?.getClaim("pb-user-id")
            ?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction { loadUser(userId) }
        // The admin check runs before getter, so a rejected caller's request body is never read.
        if (!user.isAdmin)
            throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // getter runs first, so a malformed body surfaces as BadRequestException and maps to a
        // 400.
        val (status, resp) = wrapper(user, getter(call))
        call.response.status(status)

        call.respond(resp)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // RouteError messages go to the client as written, so they must be safe to expose.
        call.respondText(
            Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        // The exception's own message is only logged, and the client gets fixed text.
        call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    } catch (e: Exception) {
        // Any other exception yields a generic 500 without leaking details.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
