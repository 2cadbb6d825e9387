/*
 * Defines an exception that carries an HTTP status, plus wrappers that run a route handler and
 * turn its result or failure into a response. The handler returns a status and body pair, usually
 * built with success, which is sent through call.respond; RouteError and its subclasses are sent
 * as JSON ErrorResponse bodies with their own status. wrappedAuth and wrappedAdmin first resolve
 * the caller from a JWT claim and a database lookup, and wrappedAdmin also requires admin rights.
 * Catch order is the same in all three wrappers: RouteError, then BadRequestException, then any
 * other Exception.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CloseReasons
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
import io.ktor.util.logging.KtorSimpleLogger
import io.ktor.websocket.CloseReason
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.slf4j.Logger
import kotlin.uuid.Uuid

/**
 * Handlers throw this to choose the error status; if no status is given it becomes 500.
 */
open class RouteError(message: String, val status: HttpStatusCode = HttpStatusCode.InternalServerError) : Exception(message) {
    /**
     * Always answers with 501 and also carries a short close code; both secondary constructors
     * only unwrap the code property of the given enum-like value.
     */
    class CSERouteError(message: String, val code: Short) : RouteError(message, HttpStatusCode.NotImplemented) {
        constructor(message: String, code: CloseReason.Codes) : this(message, code.code)
        constructor(message: String, code: CloseReasons) : this(message, code.code)
    }

    companion object {
        val logger: Logger = KtorSimpleLogger("RouteError")

        /**
         * Serializes the body with the default Json instance using the reified type, then writes
         * the string as application/json text with the given status.
         */
        suspend inline fun <reified R> RoutingCall.respondJson(status: HttpStatusCode, body: R) {
            val s = Json.encodeToString<R>(body)
            respondText(s, ContentType.Application.Json, status)
        }

        // Responds with the handler's result; known failures become JSON error responses
        suspend inline fun <reified R : Any> RoutingContext.wrapped(block: suspend RoutingContext.() -> Pair<HttpStatusCode, R>) {
            try {
                val (status,x) = block()
                call.respond(status, x)
            } catch (err: RouteError) {
                logger.info("Route error: ${err.message}")
                // A RouteError's message is sent to the client verbatim, so it must be safe to
                // show; a null message becomes "Unknown error".
                call.respondJson(err.status, ErrorResponse(err.message ?: "Unknown error"))
            } catch (err: BadRequestException) {
                logger.info("Bad request exception: ${err.message}")
                // The exception's own message is only logged; the client gets a fixed text.
                call.respondJson(HttpStatusCode.BadRequest, ErrorResponse("The request sent was not properly formed."))
            } catch (err: Exception) {
                logger.error("Unhandled exception in route", err)
                err.printStackTrace()
                // Any other exception becomes a 500 with a fixed message; details go only to the
                // log and stderr.
                call.respondJson(HttpStatusCode.InternalServerError, ErrorResponse("The server could not process your request due to an internal error."))
            }
        }

        suspend inline fun <reified R : Any> RoutingContext.wrappedAuth(block: suspend RoutingContext.(User) -> Pair<HttpStatusCode, R>) {
            try {
                val principal = call.principal<JWTPrincipal>()
                // A missing principal, missing payload, missing claim or non-string claim all end
                // here as 401.
                val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
                // The lookup runs in its own transaction, and the RouteError thrown inside it
                // escapes to the catch below. A malformed id makes Uuid.parse throw, which falls
                // through to the generic 500 branch.
                val user = transaction { User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized) }
                // The block runs after the transaction has closed, receiving the loaded User.
                val (status,x) = block(user)
                call.respond(status, x)
            } catch (err: RouteError) {
                logger.info("Route error: ${err.message}")
                call.respondJson(err.status, ErrorResponse(err.message ?: "Unknown error"))
            } catch (err: BadRequestException) {
                logger.info("Bad request exception: ${err.message}")
                call.respondJson(HttpStatusCode.BadRequest, ErrorResponse("The request sent was not properly formed."))
            } catch (err: Exception) {
                logger.error("Unhandled exception in route", err)
                err.printStackTrace()
                call.respondJson(HttpStatusCode.InternalServerError, ErrorResponse("The server could not process your request due to an internal error."))
            }
        }

        suspend inline fun <reified R : Any> RoutingContext.wrappedAdmin(block: suspend RoutingContext.(User) -> Pair<HttpStatusCode, R>) {
            try {
                val principal = call.principal<JWTPrincipal>()
                val userId = principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
                val user = transaction { User.findById(Uuid.parse(userId)) ?: throw RouteError("User not found", HttpStatusCode.Unauthorized) }
                // Checked only after authentication succeeds, so unknown callers get 401 and known
                // non-admins get 403.
                if (!user.isAdmin) throw RouteError("Admin access required", HttpStatusCode.Forbidden)
                val (status,x) = block(user)
                call.respond(status, x)
            } catch (err: RouteError) {
                logger.info("Route error: ${err.message}")
                call.respondJson(err.status, ErrorResponse(err.message ?: "Unknown error"))
            } catch (err: BadRequestException) {
                logger.info("Bad request exception: ${err.message}")
                call.respondJson(HttpStatusCode.BadRequest, ErrorResponse("The request sent was not properly formed."))
            } catch (err: Exception) {
                logger.error("Unhandled exception in route", err)
                err.printStackTrace()
                call.respondJson(HttpStatusCode.InternalServerError, ErrorResponse("The server could not process your request due to an internal error."))
            }
        }

        /**
         * Puts status first to match the order the wrappers destructure, e.g. success(x) gives
         * (200 OK, x).
         */
        fun <R> success(data: R, status: HttpStatusCode = HttpStatusCode.OK) = Pair(status, data)

        /**
         * Returns Nothing, so it can end an elvis chain or branch without a cast.
         */
        fun unauthorized(message: String): Nothing = throw RouteError(message, HttpStatusCode.Unauthorized)
    }
}
