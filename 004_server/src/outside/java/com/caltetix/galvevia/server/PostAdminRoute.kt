/*
 * Runs an admin-only POST: it takes the user id from the JWT claim, loads that user in a database
 * transaction, requires admin rights, then parses the body with the getter and hands user and body
 * to the wrapper. The wrapper's status and UuidResponse are sent back. Each failure becomes a JSON
 * ErrorResponse whose status depends on which exception was caught.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.UuidResponse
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

suspend fun RoutingContext.postAdminRoute(wrapper: suspend (User, Any) -> Pair<HttpStatusCode, UuidResponse>, getter: suspend (RoutingCall) -> Any){
    try {
        // A missing principal, payload or claim all give the same 401.
        val uid = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // A valid token whose user id has no row gets 400, not 401.
        val user = transaction { User.findById(uid) ?: throw RouteError("Username not found", HttpStatusCode.BadRequest) }
        if (!user.isAdmin()) throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // The body is read only after the admin check passes, so non-admin requests are rejected
        // before their payload is parsed.
        val req = getter(call)

        // The wrapper's status is sent unchanged, so each caller chooses its own success code.
        val (status, res) = wrapper(user, req)
        // The status is set first because respond(res) takes no status of its own.
        call.response.status(status)
        call.respond(res)
    } catch(err: RouteError){
        RouteError.logger.info("Route error: ${err.message}")
        // The RouteError's own message and status are returned to the client.
        call.respondText(Json.encodeToString<ErrorResponse>(ErrorResponse(err.message ?: "Unknown error")), contentType = ContentType.Application.Json, status = err.status)
    } catch(err: BadRequestException){
        RouteError.logger.info("Bad request exception: ${err.message}")
        // The exception's message is only logged, and the client gets a fixed 400 text.
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), contentType = ContentType.Application.Json, status = HttpStatusCode.BadRequest)
    } catch(err: Exception){
        RouteError.logger.error("Unhandled exception in route", err)
        err.printStackTrace()
        // Any other exception gets a generic 500 body, and its details are only logged and
        // printed.
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), contentType = ContentType.Application.Json, status = HttpStatusCode.InternalServerError)
    }
}
