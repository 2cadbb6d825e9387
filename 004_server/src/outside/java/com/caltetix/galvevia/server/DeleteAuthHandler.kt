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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * Reified P lets respond serialize the payload by its type. Any exception thrown by getter or
 * wrapper becomes a JSON ErrorResponse instead of escaping.
 */
suspend inline fun <reified P, reified TReq> RoutingContext.deleteAuthHandler(
    crossinline wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, P>,
    crossinline getter: suspend RoutingCall.() -> TReq,
) {
    try {
        val tokenCarrier = call.authentication.principal<JWTPrincipal>()
        // A missing principal or claim yields 401 before the body is read.
        val user = tokenCarrier?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        // The user is resolved before getter reads the request, so lookup failures end the call
        // first.
        val db_user = transaction { userLookup(user) }

        val content = call.getter()
        val (status, message) = wrapper(db_user, content)
        // The status is set first so respond sends it.
        call.response.status(status)
        call.respond<P>(message)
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
