/*
 * Runs an authenticated PATCH endpoint in a fixed order: it reads the user id from the JWT
 * principal, loads the matching User in a database transaction, reads the request through getter,
 * and sends the status and reply that wrapper returns. Each failure becomes a JSON ErrorResponse
 * whose status depends on the exception type.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.principal
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.util.UUID

/**
 * Authenticated PATCH handler: resolves the user from the JWT claim, reads the request
 * through [getter], runs [wrapper] and maps route errors to JSON error responses.
 */
class PatchAuthRoute<B>(
    private val wrapper: suspend (User?, B) -> Pair<HttpStatusCode, EmptyResponse>,
    private val getter: suspend ApplicationCall.() -> B
) {
    suspend operator fun invoke(ctx: RoutingContext) {
        try {
            // A call with no principal, or a token without the pb-user-id claim, stops here with
            // 401 through the RouteError branch.
            val userId = ctx.call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", status = HttpStatusCode.Unauthorized)
            // The lookup may find no row, so wrapper gets a nullable User; a claim that is not a
            // UUID makes fromString throw, which ends in the 500 branch.
            val user = transaction { User.findById(UUID.fromString(userId)) }
            val body = ctx.call.getter()
            val (status, reply) = wrapper(user, body)
            // The status from wrapper is set on the response before the reply body is sent.
            ctx.call.response.status(status)
            ctx.call.respond(reply)
        } catch (e: RouteError) {
            RouteError.logger.info("Route error: ${e.message}")
            // Uses the RouteError's own message and status; a null message becomes "Unknown
            // error".
            ctx.call.respondText(Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
        } catch (e: BadRequestException) {
            RouteError.logger.info("Bad request exception: ${e.message}")
            ctx.call.respondText(
                Json.encodeToString(
                    ErrorResponse.serializer(),
                    ErrorResponse("The request sent was not properly formed.")
                ),
                ContentType.Application.Json,
                HttpStatusCode.BadRequest
            )
        } catch (e: Exception) {
            // Any other exception is logged with its stack trace, and the client gets only a fixed
            // 500 message, not the exception text.
            RouteError.logger.error("Unhandled exception in route", e)
            e.printStackTrace()
            ctx.call.respondText(Json.encodeToString(ErrorResponse.serializer(),
                ErrorResponse("The server could not process your request due to an internal error.")),
                ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }
}
