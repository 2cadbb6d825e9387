/*
 * Runs an admin-only route handler. It reads the user id claim from the JWT principal, loads that
 * user inside a database transaction and checks the admin flag; only then does it get the request
 * through getter and pass both to wrapper, whose status and body are sent back. Failures become
 * JSON ErrorResponse bodies: RouteError keeps its own message and status, BadRequestException
 * gives 400 and other exceptions give 500.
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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import kotlin.uuid.Uuid

/**
 * TRes must be reified, and so the function inline, so that respond can serialize the concrete
 * response type.
 */
internal suspend inline fun <TReq, reified TRes : Any> RoutingContext.adminRoute(
    wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, TRes>,
    getter: suspend RoutingCall.() -> TReq,
) {
    try {
        // A missing principal, payload or claim, or a claim that is not a string, becomes null
        // through the safe calls and ends in 401.
        val userId = call.principal<JWTPrincipal>()
            ?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction {
            // A claim that is not a valid UUID makes parse throw IllegalArgumentException,
            // which reaches the generic handler and yields 500, not 401.
            User.findById(Uuid.parse(userId))
                ?: throw RouteError("User not found", HttpStatusCode.Unauthorized)
        }
        if (!user.isAdmin)
            throw RouteError("Admin access required", HttpStatusCode.Forbidden)
        // getter runs only after the admin check, so a non-admin's request body is never parsed.
        val request = call.getter()
        val (statusCode, response) = wrapper(user, request)
        // The status is set before respond so the body is sent with wrapper's code.
        call.response.status(statusCode)
        call.respond(response)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    } catch (e: Exception) {
        // This catch comes last so that RouteError and BadRequestException keep their own
        // responses.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
