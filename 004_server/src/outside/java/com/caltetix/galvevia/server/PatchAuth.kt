/*
 * Wraps an authenticated route handler. It takes the user id from the JWT claim, loads the user in
 * an Exposed transaction, builds the request value with getter and passes both to wrapper, whose
 * status and body become the response. Failures become a JSON ErrorResponse whose status depends
 * on the exception type.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

// Resolves the authenticated user from the JWT, runs the handler and maps errors to JSON responses.
suspend fun RoutingContext.patchAuth(
    wrapper: suspend (u: User, req: Any?) -> Pair<HttpStatusCode, EmptyResponse>,
    getter: suspend (call: ApplicationCall) -> Any?
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        // A missing principal, payload or claim all collapse to null here and end as a 401 through
        // the RouteError catch.
        val id = principal?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            lookupUser(id)
        }
        // getter is called only after the user is resolved, so a request without a valid user is
        // rejected first.
        val result = wrapper(user, getter(call))
        call.response.status(result.first)
        call.respond(result.second)

    } catch (e: RouteError) {
        // RouteError carries its own status, so the missing-claim case answers 401 with its
        // message.
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        // Other exceptions get a fixed 500 message, so their details reach only the log.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
