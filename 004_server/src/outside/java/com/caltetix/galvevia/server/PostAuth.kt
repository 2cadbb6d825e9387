package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ProjectResponse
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

/**
 * Loads the JWT user, then the request data via getter, and passes both to wrapper; every failure
 * becomes a JSON ErrorResponse.
 */
suspend fun RoutingContext.postAuth(wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, ProjectResponse>, getter: suspend (call: RoutingCall) -> Any) {
    try {
        // A missing or non-string user claim is answered with 401.
        val userid = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction { loadUser(userid) }
        // A malformed body raised here becomes a 400 below, after the user has already been
        // resolved.
        val what = getter(call)
        val (code, resp) = wrapper(user, what)

        call.response.status(code)
        call.respond(resp)
    } catch (e: RouteError) {
        RouteError.logger.info("Route error: ${e.message}")
        call.respondText(
            text = Json.encodeToString(ErrorResponse((e.message ?: "Unknown error"))),
            contentType = ContentType.Application.Json,
            status = e.status
        )
    } catch(e: BadRequestException) {
        RouteError.logger.info("Bad request exception: ${e.message}")
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The request sent was not properly formed.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.BadRequest
        )
    } catch(e: Exception) {
        // Catches only what the two earlier handlers miss; the client gets a generic message,
        // never exception details.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.InternalServerError
        )
    }
}
