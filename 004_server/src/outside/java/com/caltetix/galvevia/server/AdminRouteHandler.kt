/*
 * Runs an admin-only route. It reads the "pb-user-id" claim from the JWT principal and passes it
 * to loadUser inside a transaction. If that user is an admin, it runs getter to build the input,
 * then wrapper to produce the status and body. Every failure becomes a JSON ErrorResponse:
 * RouteError keeps its own status, BadRequestException gives 400, and anything else gives 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class AdminRouteHandler<InputT>(
    val wrapper: suspend (User, InputT) -> Pair<HttpStatusCode, Any?>,
    val getter: suspend (RoutingCall) -> InputT
) {
    suspend operator fun invoke(routingContext: RoutingContext) {
        try {
            val claim = routingContext.call.authentication.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")
            val claimString = claim?.asString()
            // A missing principal, a missing claim or a non-string claim all leave this null, so
            // each case ends as 401.
            if (claimString == null) throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

            // Look up the user named by the token's claim
            val user = transaction {
                loadUser(claimString)
            }

            if (!user.isAdmin()) {
                throw RouteError("Admin access required", HttpStatusCode.Forbidden)
            }

            // The getter runs only after the admin check passes, so a non-admin's request input is
            // never parsed.
            val getterResult = getter(routingContext.call)
            val (statusCode, responseObj) = wrapper(user, getterResult)
            // The status is set first, so that respond sends the wrapper's code rather than a
            // default.
            routingContext.call.response.status(statusCode)
            routingContext.call.respond(responseObj, typeInfo<EmptyResponse>())
        } catch (e: RouteError) {
            RouteError.logger.info("Route error: ${e.message}")
            routingContext.call.respondText(
                Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")),
                ContentType.Application.Json, e.status
            )
        } catch (e: BadRequestException) {
            RouteError.logger.info("Bad request exception: ${e.message}")
            routingContext.call.respondText(
                Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
                ContentType.Application.Json, HttpStatusCode.BadRequest
            )
        } catch (e: Exception) {
            // This handler is last, so RouteError and BadRequestException reach their own handlers
            // first. The exception text is logged but never sent to the client.
            RouteError.logger.error("Unhandled exception in route", e)
            e.printStackTrace()
            routingContext.call.respondText(
                Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
                ContentType.Application.Json, HttpStatusCode.InternalServerError
            )
        }
    }
}
