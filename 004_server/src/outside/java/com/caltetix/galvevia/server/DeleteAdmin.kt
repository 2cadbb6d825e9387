/*
 * Runs an admin-only route: it reads the caller's user id from the JWT claim, loads that user in a
 * database transaction, rejects non-admins, then hands the request built by getter to wrapper and
 * sends back the status and body that wrapper returns. Failures become JSON ErrorResponse bodies:
 * a RouteError keeps its own message and status, a BadRequestException gives 400, and any other
 * exception gives 500.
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
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo

import kotlinx.serialization.json.Json

import org.jetbrains.exposed.v1.jdbc.transactions.transaction

suspend fun RoutingContext.deleteAdmin(wrapper: suspend (User, Any) -> Pair<HttpStatusCode, Any>, getter: suspend (RoutingCall) -> Any) = try {
    val token = call.principal<JWTPrincipal>()
    // A missing principal and a missing claim both end in 401 before the database is touched.
    val userId = token?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

    transaction { findUserById(userId) }.let {
        if (!it.isAdmin()) throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // getter runs only after the admin check, so a non-admin gets 403 even when the request
        // body is malformed.
        val req = getter(call)
        val (status, resp) = wrapper(it, req)

        // The status is set here on its own because the respond call below takes only the body and
        // its type info.
        call.response.status(status)
        call.respond(resp, typeInfo<EmptyResponse>())
    }
} catch (e: RouteError) {
    RouteError.logger.info("Route error: ${e.message}")
    // A RouteError whose message is null is reported as "Unknown error".
    call.respondText(Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
} catch (e: BadRequestException) {
    RouteError.logger.info("Bad request exception: ${e.message}")
    call.respondText(Json.encodeToString(ErrorResponse.serializer(), ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
} catch (e: Exception) {
    RouteError.logger.error("Unhandled exception in route", e)
    e.printStackTrace()
    call.respondText(Json.encodeToString(ErrorResponse.serializer(), ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
}
