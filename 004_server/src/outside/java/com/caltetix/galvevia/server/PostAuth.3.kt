package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EntryResponse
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

suspend inline fun RoutingContext.handlePostAuth(
    crossinline wrapperUser: suspend (User, Any?) -> Pair<HttpStatusCode, EntryResponse>,
    crossinline userGetter: suspend RoutingCall.() -> Any?
) {
    try {
        // A missing JWT principal or missing "pb-user-id" claim ends here with 401, before any
        // database lookup or body read.
        val u = call.principal<JWTPrincipal>()
            ?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction {
            findUser(u)
        }

        // The request body is read before the wrapped handler runs
        val json = call.userGetter()

        val (status, msg) = wrapperUser(user, json)
        // The status from wrapperUser is set before respond, so it replaces the default 200.
        call.response.status(status)
        call.respond(msg)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString<ErrorResponse>(ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString<ErrorResponse>(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString<ErrorResponse>(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, HttpStatusCode.InternalServerError)

    }
}
