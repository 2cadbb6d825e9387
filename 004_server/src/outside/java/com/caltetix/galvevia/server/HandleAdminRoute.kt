/*
 * Serves an admin-only route: it reads a user id claim from the JWT principal, loads that user in
 * a database transaction, and rejects non-admins with 403. For admins, getter produces the request
 * input, and wrapper turns the user and that input into a status and a UserListResponse body.
 * Failures become JSON ErrorResponse bodies: a RouteError keeps its own message and status, a
 * BadRequestException gives 400, and any other Exception gives 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.UserListResponse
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

suspend inline fun RoutingContext.handleAdminRoute(crossinline wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, UserListResponse>, crossinline getter: suspend (RoutingCall) -> Any?) {
    try {
        val payload = call.principal<JWTPrincipal>()
        // A missing principal or claim becomes a 401 RouteError.
        val userId = payload?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction { userId.loadUser() }

        if (!user.isAdmin)
            throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // Getter runs only after the admin check, so non-admins never reach its work.
        val res = getter(call)
        val (code, resp) = wrapper(user, res)

        // The status is set before respond, so the client gets wrapper's code instead of the
        // default.
        call.response.status(code)
        call.respond(resp)
    } catch (r: RouteError) {
        RouteError.logger.info("Route error: ${r.message}")
        // A RouteError with a null message is reported as "Unknown error".
        call.respondText(Json.encodeToString(ErrorResponse(r.message ?: "Unknown error")), ContentType.Application.Json, r.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
