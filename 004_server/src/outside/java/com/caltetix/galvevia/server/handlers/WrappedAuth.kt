package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * Sends wrapper's status and body for the claimed user; every failure becomes a JSON
 * ErrorResponse.
 */
suspend inline fun <reified TRes : Any> RoutingContext.wrappedAuth(wrapper: suspend (User, Any) -> Pair<HttpStatusCode, TRes>, getter: suspend (ApplicationCall) -> Any) {
    try {
        // A missing principal, a missing claim or a non-string claim all give 401.
        val jwtId = call.principal<JWTPrincipal>()
            ?.payload
            ?.getClaim("pb-user-id")
            ?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction { loadUser(jwtId) }

        // Runs only after the user is loaded, so unauthenticated calls never read the request.
        val g = getter(call)
        val (code, data) = wrapper(user, g)
        // Set first so respond sends wrapper's code rather than the default.
        call.response.status(code)
        call.respond(data)
    } catch(e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        // Details stay in the log; the client sees only a generic 500.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()

        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
