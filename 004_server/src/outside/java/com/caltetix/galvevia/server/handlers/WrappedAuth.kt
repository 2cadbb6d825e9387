/*
 * Wraps JWT-authenticated Ktor route handlers in one pipeline: read the "pb-user-id" claim, look
 * up the user inside an Exposed JDBC transaction, build the request value with the getter, then
 * pass both to the wrapper and send its status and body. Failures become JSON ErrorResponse
 * bodies. RouteError keeps its own message and status, BadRequestException maps to 400, and
 * anything else maps to 500. The two overloads differ in the call type given to the getter, the
 * lookup function they use and whether the response type is reified.
 */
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
import io.ktor.server.routing.RoutingCall

/**
 * TRes is reified so call.respond gets the static response type for serialization rather than Any.
 */
suspend inline fun <reified TRes : Any> RoutingContext.wrappedAuth(wrapper: suspend (User, Any) -> Pair<HttpStatusCode, TRes>, getter: suspend (ApplicationCall) -> Any) {
    try {
        // A missing principal, payload or claim, or a claim that is not a string, collapses to
        // null and ends as a 401 through the RouteError branch.
        val jwtId = call.principal<JWTPrincipal>()
            ?.payload
            ?.getClaim("pb-user-id")
            ?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction { loadUser(jwtId) }

        // The getter runs only after the user is resolved, so an unauthenticated request is
        // rejected before its body is read.
        val req = getter(call)
        val (code, data) = wrapper(user, req)
        // The status is set before respond, so the body goes out with the wrapper's code.
        call.response.status(code)
        call.respond(data)
    } catch(e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // The RouteError message is sent to the client unchanged, and a null message becomes
        // "Unknown error".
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
        // Exception details reach only the log and stderr, while the client gets a fixed message.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()

        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}

// Resolves the user from the JWT claim, runs the handler and turns failures into JSON error responses.
suspend inline fun RoutingContext.wrappedAuth(
    wrapper: suspend (user: User, bindings: Any?) -> Pair<HttpStatusCode, Any>,
    getter: suspend (call: RoutingCall) -> Any?
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // This overload calls findUser rather than loadUser, inside the same kind of transaction.
        val user = transaction { findUser(userId) }
        // The getter's result, which may be null here, is passed straight to the wrapper.
        val resp = wrapper(user, getter(call))
        call.response.status(resp.first)
        // respond sees only the static type Any here, unlike in the reified overload.
        call.respond(resp.second)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            Json.encodeToString(
                ErrorResponse(
                    e.message ?: "Unknown error"
                )
            ), ContentType.Application.Json, e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(
                ErrorResponse(
                    "The request sent was not properly formed."
                )
            ), ContentType.Application.Json, HttpStatusCode.BadRequest
        )
    } catch(e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(
                ErrorResponse(
                    "The server could not process your request due to an internal error."
                )
            ), ContentType.Application.Json, HttpStatusCode.InternalServerError
        )
    }
}
