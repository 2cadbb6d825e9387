/*
 * Two overloads of a RoutingContext extension run an authenticated handler. Each reads the
 * "pb-user-id" claim from the JWT principal, looks up that user inside an Exposed transaction,
 * builds the request value with the caller's getter, passes both to the wrapper, and sends back
 * the status and body the wrapper returns. Errors become JSON ErrorResponse bodies: a RouteError
 * keeps its own status, a BadRequestException gives 400, and any other Exception gives 500.
 */
package com.caltetix.galvevia.server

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
import com.caltetix.galvevia.common.EmptyResponse

/**
 * T is reified so call.respond can choose a serializer from the static type of the response.
 */
suspend inline fun <R, reified T : Any> RoutingContext.deleteAuthRoute(wrapper: suspend (User, R) -> Pair<HttpStatusCode, T>, crossinline getter: suspend (RoutingCall) -> R) {
    try {
        val principal = call.principal<JWTPrincipal>()
        // A missing principal, payload or claim throws a 401 RouteError, which the first catch
        // below turns into a JSON reply.
        val userId = (principal?.payload?.getClaim("pb-user-id")?.asString())
            ?:  throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction { findUserById(userId) }

        // The getter runs only after the user lookup, so a failed lookup means the request is
        // never read.
        val req = getter(call)
        val (status, res) = wrapper(user, req)
        // The status is set before respond so that respond sends it instead of the default.
        call.response.status(status)
        call.respond(res)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        // A RouteError with a null message is reported as "Unknown error".
        call.respondText(
            Json.encodeToString(
                ErrorResponse(
                    e.message ?: "Unknown error"
                )
            ), ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(Json.encodeToString(ErrorResponse("The request sent was not properly formed.")), ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")), ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}

/**
 * The response body type is fixed to EmptyResponse, so no reified type parameter is needed.
 */
suspend inline fun <D> RoutingContext.deleteAuthRoute(
    wrapper: suspend (User, D) -> Pair<HttpStatusCode, EmptyResponse>,
    getForm: suspend (RoutingCall) -> D
) {
    try {
        val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // This overload uses userById, while the first one uses findUserById.
        val user = transaction { userById(userId) }

        // getForm is evaluated before wrapper is invoked, and exceptions from either one reach the
        // same catch chain.
        val (status, resp) = wrapper(user, getForm(call))
        call.response.status(status)
        call.respond(resp)

    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse.serializer(), ErrorResponse(e.message ?: "Unknown error")),
            ContentType.Application.Json,
            e.status
        )
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            Json.encodeToString(ErrorResponse.serializer(),
                ErrorResponse("The request sent was not properly formed.")
            ),
            ContentType.Application.Json,
            HttpStatusCode.BadRequest
        )
    } catch (e: Exception) {
        // This catch comes last and only handles what the two more specific catches above do not.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            Json.encodeToString(
                ErrorResponse.serializer(),
                ErrorResponse("The server could not process your request due to an internal error.")
            ),
            ContentType.Application.Json,
            HttpStatusCode.InternalServerError
        )
    }
}
