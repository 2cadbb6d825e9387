/*
 * Runs an admin-only Ktor route by reading a user id from the JWT principal, loading that user
 * inside an Exposed transaction and rejecting non-admins. It then passes the user and a body
 * obtained through getter to wrapper, and responds with the status and value that wrapper returns.
 * Each failure becomes a JSON ErrorResponse: RouteError keeps its own message and status,
 * BadRequestException gives 400 and other exceptions give 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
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
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

suspend inline fun <reified T : Any> RoutingContext.wrappedAdminRoute(
    crossinline wrapper: suspend (User, body: Any?) -> Pair<HttpStatusCode, T>,
    crossinline getter: suspend (call: RoutingCall) -> Any?
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // loadUser runs inside transaction, so its database work has an open transaction.
        val user = transaction { loadUser(userId) }

        if (!user.isAdmin()) {
            throw RouteError("Admin access required", HttpStatusCode.Forbidden)
        }

        // getter runs only after the admin check passes, so a non-admin's request body is never
        // read.
        val body = getter(call)
        val (status, response) = wrapper(user, body)

        // The status is set first so that respond sends it instead of its default.
        call.response.status(status)
        call.respond(response)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
