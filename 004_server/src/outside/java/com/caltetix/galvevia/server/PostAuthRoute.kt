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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

suspend inline fun <reified R> io.ktor.server.routing.RoutingContext.postAuthRoute(
    crossinline wrapper: suspend User.(R) -> Pair<HttpStatusCode, EmptyResponse>,
    crossinline getter: suspend io.ktor.server.application.ApplicationCall.() -> R
) {
    try {
        // A missing principal and a missing claim give the same 401 message.
        val payload = (call.principal<JWTPrincipal>())?.payload ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val id = payload.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            findUser(id)
        }
        
        // The body is read only after the user is resolved, so a missing or bad claim answers 401
        // before any payload parsing. A malformed body surfaces as BadRequestException.
        val obj = call.getter()
        val (status, resp) = user.wrapper(obj)
        // The status is set before respond, so the body goes out with the wrapper's code.
        call.response.status(status)
        call.respond(resp)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
