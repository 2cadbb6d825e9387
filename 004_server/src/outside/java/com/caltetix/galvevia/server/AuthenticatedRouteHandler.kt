/*
 * Adapts a typed request handler into a Ktor route body: it looks up the caller's user record
 * inside an Exposed transaction, decodes the request with the getter, runs the handler and sends
 * back its status and body. Caught failures get a JSON error whose status depends on the exception
 * type: a RouteError keeps its own status, malformed input gets 400 and anything else gets 500.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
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

/**
 * Route body that resolves the authenticated user from the JWT "pb-user-id" claim,
 * reads the request with [getter], passes both to [wrapper] and responds with its result.
 * Errors are answered with a JSON [ErrorResponse].
 */
class AuthenticatedRouteHandler<T: Any> (
        private val wrapper: suspend (User, T) -> Pair<HttpStatusCode, EmptyResponse>,
        private val getter: suspend (RoutingCall) -> T
        ): suspend (RoutingContext) -> Unit {
    override suspend fun invoke(context: RoutingContext) {
        try {
            // A missing principal, payload or claim, or a claim that is not a string, collapses to
            // null and becomes a 401 through the RouteError branch below.
            val uid = context.call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
            // The user lookup runs inside a JDBC transaction, and any exception it throws lands in
            // one of the catch branches.
            val user = transaction {
                findUserById(uid)
            }
            // The request is decoded only after the user lookup succeeds, so an unauthenticated
            // caller is rejected before the body is parsed.
            val (stat, resp) = wrapper(user, getter(context.call))
            // The status is set before responding, so the handler's chosen code is sent in place
            // of the default.
            context.call.response.status(stat)
            context.call.respond<EmptyResponse>(resp)
        }
        catch (e: RouteError) {
            RouteError.logger.info("Route error: " + e.message)
            // A RouteError with a null message still produces a readable error body.
            val msg = ErrorResponse(e.message ?: "Unknown error")
            val data = Json.encodeToString(ErrorResponse.serializer(), msg)
            context.call.respondText(data, ContentType.Application.Json, e.status)
        }
        catch (e: io.ktor.server.plugins.BadRequestException) {
            RouteError.logger.info("Bad request exception: " + e.message)
            val msg = ErrorResponse("The request sent was not properly formed.")
            val data = Json.encodeToString(ErrorResponse.serializer(), msg)
            context.call.respondText(data, ContentType.Application.Json, HttpStatusCode.BadRequest)
        }
        catch (e: Exception) {
            // The stack trace goes to the log and stdout, while the client only receives a fixed
            // message without any exception detail.
            RouteError.logger.error("Unhandled exception in route", e)
            e.printStackTrace()
            val msg = ErrorResponse("The server could not process your request due to an internal error.")
            val data = Json.encodeToString(ErrorResponse.serializer(), msg)
            context.call.respondText(data, ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

}
