/*
 * Each postAuthRoute overload wraps an authenticated Ktor route handler in the same steps: read
 * the "pb-user-id" claim from the JWT principal, load the User inside an Exposed transaction, get
 * the request value from the getter, pass both to the wrapper, and reply with the status and body
 * it returns. Errors are handled the same way in all three. A RouteError replies with its own
 * message and status, and a BadRequestException replies with a fixed 400 message. Any other
 * Exception is logged with its stack trace and answered with 500, each error body being an
 * ErrorResponse encoded to JSON.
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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import java.util.UUID

/**
 * Inline with reified R, and the wrapper runs with the User as its receiver; its reply body is
 * always an EmptyResponse.
 */
suspend inline fun <reified R> io.ktor.server.routing.RoutingContext.postAuthRoute(
    crossinline wrapper: suspend User.(R) -> Pair<HttpStatusCode, EmptyResponse>,
    crossinline getter: suspend io.ktor.server.application.ApplicationCall.() -> R
) {
    try {
        // A missing principal and a missing claim both give 401 with the same message.
        val payload = (call.principal<JWTPrincipal>())?.payload ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val id = payload.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            findUser(id)
        }
        
        // The getter is not called at all if the claim check or the user lookup throws.
        val req = call.getter()
        val (status, resp) = user.wrapper(req)
        // The status is set first so that respond uses the wrapper's status rather than a default
        // one.
        call.response.status(status)
        call.respond(resp)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        // The exception's message is only logged; the client always gets this fixed text.
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}

/**
 * Unlike the first overload, the wrapper takes the User as a plain parameter and may return any
 * reified R as the reply body.
 */
suspend inline fun <T, reified R: Any> RoutingContext.postAuthRoute(
    noinline wrapper: suspend (User, T) -> Pair<HttpStatusCode, R>,
    noinline getter: suspend (RoutingCall) -> T
) {
    try {
        val principal = call.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        // A claim that is not a valid UUID makes UUID.fromString throw, which falls to the general
        // branch and gives 500. A well-formed id with no matching row gives 404.
        val user = transaction { User.Companion.findById(UUID.fromString(userId)) ?: throw RouteError("No such user", HttpStatusCode.NotFound) }

        val response = getter(call)


        val (code, res) = wrapper(user, response)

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

/**
 * Not inline, so the request value is passed as Any? and the wrapper must cast it itself; the
 * reply is always an EmptyResponse.
 */
suspend fun RoutingContext.postAuthRoute(wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, EmptyResponse>, getter: suspend (RoutingCall) -> Any?) {
    try {
        val payload = call.principal<JWTPrincipal>()?.payload
        val uid = payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        // Looks the user up with findUser inside a transaction, as the first overload does.
        val user = transaction { findUser(uid) }

        val body = getter(call)
        val (status, answer) = wrapper(user, body)

        call.response.status(status)
        call.respond(answer)
    } catch(e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse(e.message ?: "Unknown error")), ContentType.Application.Json, e.status)
    } catch(e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch(e: Exception) {
        // The failure is recorded twice, once through the logger and once by printStackTrace to
        // standard error.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
