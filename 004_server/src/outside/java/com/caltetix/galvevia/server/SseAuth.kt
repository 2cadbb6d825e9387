/*
 * Authenticates SSE callers from a JWT claim and drives a generic SSE stream through its parse,
 * prepare, extract and collect stages. SseAuth resolves the caller's user from the principal's
 * user-id claim inside a database transaction and then runs a check supplied by the caller.
 * sseAuth follows the same stream flow as SseAdminRoute.handle, but with untyped parameters. It
 * closes the stream on parameter or route errors and runs onCancel before rethrowing a
 * cancellation.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.SSERoute
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer

/**
 * Implements the suspend function type (ApplicationCall, Unit) -> User, so an instance can be
 * passed wherever such a function is expected.
 */
class SseAuth(private val verifyUser: suspend (User, Any) -> Any?) : suspend (ApplicationCall, Unit) -> User {
    override suspend fun invoke(call: ApplicationCall, params: Unit): User {
        val principal = call.principal<JWTPrincipal>()
        // A missing principal, missing claim or non-string claim all yield null here and end in an
        // Unauthorized RouteError.
        val userId =
            principal?.payload?.getClaim("pb-user-id")?.asString() ?: throw RouteError(
                "Missing user claim",
                HttpStatusCode.Unauthorized
            )
        // The lookup runs inside an Exposed transaction block, and its result becomes the returned
        // User.
        val user = transaction(statement = UserLookup(userId))
        // The check's return value is discarded, so it can reject the caller only by throwing.
        verifyUser(user, params)
        return user
    }
}

suspend fun ServerSSESession.sseAuth(
    api: SSERoute<ServerEvent>,
    extra: suspend (ApplicationCall, ParamBag) -> Any?,
    prepare: suspend (Any?, ParamBag, suspend (KSerializer<HomeEvent>, HomeEvent) -> Unit) -> SSEBus<HomeEvent>,
    extract: suspend (SSEBus<HomeEvent>, Any?, ParamBag) -> SharedFlow<Any>,
    onCancel: suspend (SSEBus<HomeEvent>, Any?, ParamBag, CancellationException) -> Unit,
    handler: suspend (Any, suspend (Any?) -> Unit) -> Unit,
) {
    try {
        heartbeat { }

        // Missing or malformed parameters end here; the RouteError handler below closes the
        // stream.
        val params = api.extractParams(call.parameters)
            ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)

        val inter = extra(call, params)
        // The send callback passes each serializer and event on to sendWithSerializer for this
        // session.
        val bus = prepare(inter, params) { s, e -> sendWithSerializer(s, e) }

        val stream = extract(bus, inter, params)

        try {
            // Collecting a SharedFlow never returns normally, so this call ends only through an
            // exception such as cancellation.
            stream.collect(SseFlowCollector(handler = handler, api, this, bus))
        } catch (e: CancellationException) {
            // let the caller clean up, then keep the cancellation propagating
            onCancel(bus, inter, params, e)
            throw e
        }
    } catch (e: BadRequestException) {
        close()
    } catch (e: RouteError) {
        close()
    }
}
