/*
 * Runs an authenticated route handler: it reads the "pb-user-id" claim from the request's JWT,
 * gets a User from deleteAuthUser inside a database transaction, reads the request input with the
 * getter, and passes both to the wrapper, whose status and body are sent back. Failures are sent
 * as JSON ErrorResponse bodies. A RouteError keeps its own status, a BadRequestException gives
 * 400, and any other exception gives 500.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.server.db.User
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.response.respondNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

internal suspend inline fun <reified T: @Serializable Any?, reified TRes: @Serializable Any?> RoutingContext.wrapperAuth(
    crossinline wrapper: suspend (User, T) -> Pair<HttpStatusCode, TRes?>,
    crossinline getter: suspend (RoutingCall) -> T,
) {
    try {
        // The authenticated user is identified by the "pb-user-id" claim of the JWT
        val principal = call.principal<JWTPrincipal>()
        // A missing principal, payload or claim all become null here and end in a 401 RouteError.
        val userId = principal?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            deleteAuthUser(userId)
        }

        // The getter only runs once the transaction has returned, so request-parsing errors come
        // after the user lookup.
        val data = getter(call)

        val (status, res) = wrapper(user, data)
        // The status is set first so that a null res is still sent with the wrapper's chosen
        // status.
        call.response.status(status)
        call.respondNullable(res)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        val errorRes = ErrorResponse(e.message ?: "Unknown error")
        val json = Json.encodeToString<ErrorResponse>(errorRes)
        call.respondText(json, ContentType.Application.Json, e.status)
    } catch (e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        val errorRes = ErrorResponse("The request sent was not properly formed.")
        val json = Json.encodeToString<ErrorResponse>(errorRes)
        call.respondText(json, ContentType.Application.Json, HttpStatusCode.BadRequest)
    } catch (e: Exception) {
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        val errorRes = ErrorResponse("The server could not process your request due to an internal error.")
        val json = Json.encodeToString<ErrorResponse>(errorRes)
        call.respondText(json, ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
