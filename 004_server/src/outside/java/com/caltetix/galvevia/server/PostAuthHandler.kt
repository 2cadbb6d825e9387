/*
 * Runs an authenticated route by reading the user id claim from the JWT principal, loading that
 * user in a database transaction, fetching the request body through the getter and sending the
 * wrapper's status and response. A RouteError, a BadRequestException or any other exception is
 * turned into a JSON ErrorResponse with its own status.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.BenchmarkResponse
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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

private suspend inline fun RoutingContext.postAuthHandler(wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, BenchmarkResponse>, getter: suspend (RoutingCall) -> Any?) {
    try {
        // A missing principal, payload or claim stops the request with 401 before any database
        // work.
        val uid = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction { loadUserById(uid) }
        val body = getter(call)
        val (status, message) = wrapper(user, body)
        // The status is set first so the message goes out with the wrapper's status.
        call.response.status(status)
        call.respond(message)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // A RouteError without a message is reported as "Unknown error".
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        // Other exceptions get 500 and a generic text, never their own message.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
