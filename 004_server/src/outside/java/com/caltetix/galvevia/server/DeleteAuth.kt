/*
 * Runs an authenticated route whose reply carries an EmptyResponse: reads the user id from the JWT
 * principal, loads that user inside a database transaction, parses arguments with getter, then
 * passes both to wrapper and sends back its status and body. Errors become a JSON ErrorResponse:
 * RouteError keeps its message and status, BadRequestException gives 400, and any other exception
 * gives 500.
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
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.util.UUID

suspend fun <Args> RoutingContext.deleteAuth(wrapper: suspend (User, Args) -> Pair<HttpStatusCode, EmptyResponse>, getter: suspend (RoutingCall) -> Args) {
    try {
        // A missing principal and a missing pb-user-id claim both end as 401 through the
        // RouteError catch.
        val claims = call.authentication.principal<JWTPrincipal>()?.payload ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val userId = claims.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // A claim that is not a UUID makes UUID.fromString throw, which lands in the generic catch
        // as 500.
        val user = transaction { findUser(UUID.fromString(userId)) }

        // getter runs only after the user lookup, so a call without a valid user claim never
        // parses its arguments.
        val arg = getter(call)
        val (code, resp) = wrapper(user, arg)

        call.response.status(code)
        call.respond(resp)
    } catch (re: RouteError) {
        RouteError.logger.info("Route error: ${re.message}")
        call.respondText(Json.encodeToString(ErrorResponse(re.message ?: "Unknown error")), ContentType.Application.Json, re.status)
    } catch (bre: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${bre.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
