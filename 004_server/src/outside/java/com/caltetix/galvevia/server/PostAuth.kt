/*
 * Wraps authenticated route handlers in one shared flow: read the "pb-user-id" claim from the JWT
 * principal, load the user inside an Exposed transaction, read the request with a getter, pass
 * both to a handler, then send the status and body it returns. The three entry points differ in
 * their typing and in which lookup function they call. Failures become JSON ErrorResponse bodies:
 * a RouteError keeps its message and status, a BadRequestException gives 400, and anything else
 * gives 500.
 */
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
import com.caltetix.galvevia.common.EntryResponse

/**
 * The getter's result reaches the wrapper as Any?, so the wrapper must cast it itself, and the
 * reply is always a ProjectResponse.
 */
suspend fun RoutingContext.postAuth(wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, ProjectResponse>, getter: suspend (call: RoutingCall) -> Any) {
    try {
        // A missing principal, payload or claim, or a claim that is not a string, all collapse to
        // null here and end as a 401 through the RouteError catch below.
        val userid = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        // The user is looked up before the body is read, so a failed lookup stops the request
        // before it is parsed.
        val user = transaction { loadUser(userid) }
        val req = getter(call)
        val (code, resp) = wrapper(user, req)

        // The status is set before respond sends the body, so a wrapper returning Created with a
        // response yields a 201 carrying that JSON.
        call.response.status(code)
        call.respond(resp)
    } catch (e: RouteError) {
        // Logged at info because routes raise these on purpose; a null message falls back to
        // "Unknown error".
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
        // Catch clauses are tried in order, so this handler only gets what the two above did not
        // take, and the client sees a fixed message with no internal detail.
        RouteError.logger.error("Unhandled exception in route", e)
        e.printStackTrace()
        call.respondText(
            text = Json.encodeToString(ErrorResponse("The server could not process your request due to an internal error.")),
            contentType = ContentType.Application.Json,
            status = HttpStatusCode.InternalServerError
        )
    }
}

internal suspend inline fun <reified A: Any, reified R: Any>
/**
 * Reified A and R keep the concrete types at each call site, so respond can pick the serializer
 * for R and the wrapper gets the getter's value already typed.
 */
RoutingContext.handlePostAuth(crossinline wrapper: suspend (User, A) -> Pair<HttpStatusCode, R>, crossinline getter: suspend (RoutingCall) -> A) {
    try {
        val uid =
            this.call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

        val user = transaction {
            findUserById(uid)
        }
        val body = getter(call)

        val (status, resp) = wrapper(user, body)
        this.call.response.status(status)
        this.call.respond(resp)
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

/**
 * Here the getter runs with the call as its receiver, and the wrapper gets the request as Any? and
 * must return an EntryResponse.
 */
suspend inline fun RoutingContext.handlePostAuth(
    crossinline wrapperUser: suspend (User, Any?) -> Pair<HttpStatusCode, EntryResponse>,
    crossinline userGetter: suspend RoutingCall.() -> Any?
) {
    try {
        val userId = call.principal<JWTPrincipal>()
            ?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction {
            findUser(userId)
        }

        // The request body is read before the wrapped handler runs
        val req = call.userGetter()

        // A RouteError thrown inside the wrapper is caught below and sent with the status it
        // carries.
        val (status, msg) = wrapperUser(user, req)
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
