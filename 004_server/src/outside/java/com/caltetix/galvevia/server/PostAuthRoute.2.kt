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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.util.UUID

/**
 * Runs an authenticated handler and always answers with a JSON body: the handler's value on
 * success, or an ErrorResponse with a matching status on failure.
 */
suspend inline fun <T, reified R: Any> RoutingContext.postAuthRoute(
    noinline wrapper: suspend (User, T) -> Pair<HttpStatusCode, R>,
    noinline getter: suspend (RoutingCall) -> T
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        // A claim that is not a valid UUID throws outside RouteError and is answered as a 500.
        val user = transaction { User.Companion.findById(UUID.fromString(userId)) ?: throw RouteError("No such user", HttpStatusCode.NotFound) }

        // Runs only after the user is resolved, so unauthorised calls never have their body read.
        val response = getter(call)


        val (code, res) = wrapper(user, response)

        // The status must be set before respond, which sends it with the body.
        call.response.status(code)
        call.respond(res)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.Default.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.Default.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.Default.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }

}
