/*
 * Runs authenticated delete routes: reads the user id from the JWT claim "pb-user-id", loads the
 * user inside an Exposed transaction, obtains the request content through the supplied getter and
 * passes both to the wrapper. The wrapper's status and payload become the response. Errors are
 * turned into JSON ErrorResponse bodies, so a route's own code can simply throw.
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
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/**
 * Variant for routes that need a typed payload P and a required getter; P and TReq are reified so
 * respond can serialize the exact payload type.
 */
suspend inline fun <reified P, reified TReq> RoutingContext.deleteAuthHandler(
    crossinline wrapper: suspend (User, TReq) -> Pair<HttpStatusCode, P>,
    crossinline getter: suspend RoutingCall.() -> TReq,
) {
    try {
        val tokenCarrier = call.authentication.principal<JWTPrincipal>()
        // If there is no principal or no such claim, the safe-call chain yields null and a 401
        // RouteError is thrown, which the first catch below answers.
        val userId = tokenCarrier?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        // The user is loaded before the getter runs, so an unknown or unauthorized user is
        // answered before any body is parsed.
        val user = transaction { userLookup(userId) }

        val content = call.getter()
        val (status, message) = wrapper(user, content)
        // The status is set beforehand because respond is called without one and would otherwise
        // use the default.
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

// Authenticated handler for delete routes; failures are answered with a JSON ErrorResponse
context(ctx: RoutingContext)
/**
 * The getter defaults to returning null, so routes without a body can omit it and the wrapper
 * receives body = null.
 */
suspend inline fun <reified T: Any> deleteAuthHandler(wrapper: suspend (user: User, body: T?) -> Pair<HttpStatusCode, EmptyResponse>, crossinline getter: suspend (RoutingCall) -> T? = { null }) {
    try {
        val principal = ctx.call.authentication.principal<JWTPrincipal>()
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction { userQuery(userId) }

        val bodyObj = getter(ctx.call)

        val (status, response) = wrapper(user, bodyObj)

        ctx.call.response.status(status)
        ctx.call.respond(response)
    } catch (f: RouteError) {
        RouteError.logger.info("Route error: ${f.message}")
        ctx.call.respondText(Json.encodeToString(ErrorResponse(f.message ?: "Unknown error")), ContentType.Application.Json, f.status)
    } catch (f: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${f.message}")
        ctx.call.respondText(
            Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            ContentType.Application.Json, status = HttpStatusCode.BadRequest
        )
    } catch (f: Exception) {
        RouteError.logger.error("Unhandled exception in route", f)
        f.printStackTrace()
        ctx.call.respondText(
            Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            ContentType.Application.Json, status = HttpStatusCode.InternalServerError
        )
    }
}
