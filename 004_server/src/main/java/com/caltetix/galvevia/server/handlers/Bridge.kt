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

// Builds a route handler that requires an authenticated admin user and maps route errors to JSON responses.
inline fun <reified T> wrapperAdmin(
    crossinline wrapper: suspend (User, T) -> Pair<HttpStatusCode, Any>,
    crossinline getter: suspend RoutingCall.() -> T
): suspend RoutingContext.() -> Unit = {
    try {
        val principal = this.call.principal<JWTPrincipal>()
        val uid = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction { findUserById(uid) }
        if(!user.isAdmin()) throw RouteError("Admin access required", HttpStatusCode.Forbidden)

        // Parsed only after the admin check, so a malformed body from a non-admin gets 401 or 403,
        // not 400.
        val req = this.call.getter()
        val (stat, msg) = wrapper(user, req)
        // Set first so respond sends msg with this status rather than the default.
        this.call.response.status(stat)
        this.call.respond(msg)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // The RouteError message reaches the client; a null message becomes "Unknown error".
        this.call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        this.call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        // Details stay in the log; the client gets a fixed message.
        this.call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
