package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import com.caltetix.galvevia.server.db.User

import io.ktor.http.HttpStatusCode
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.routing.Route

import kotlinx.serialization.KSerializer

import org.jetbrains.exposed.v1.jdbc.transactions.transaction

inline fun <reified TParams, reified TEvent: Any> Route.sseAuth(api: SSERoute<TParams, TEvent>, noinline verifyUser: suspend (User, TParams) -> Unit, noinline prepare: suspend (User, TParams, suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>) {
    // Only AUTH routes are accepted, because the user is read from the JWT claim.
    if (api.elevation != Elevation.AUTH) {
        throw IllegalArgumentException("SSE ${api.pattern} can only be used with ${api.elevation}")
    }
    // The bus registers and disconnects by the same user id, so a cancelled stream removes exactly
    // the registration this connection made.
    wrapSSE(
        api = api,
        extra = { params ->
            // The authenticated user is identified by the "pb-user-id" claim of the JWT
            val userId = authentication.principal<JWTPrincipal>()
                ?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)

            transaction { loadUser(userId) }
                .also { verifyUser(it, params) }
        },
        prepare = prepare,
        extract = { bus, u, _ -> bus.register(u.id.value) },
        onCancel = { bus, u, _, _ -> bus.disconnect(u.id.value) },
        handler = { evt, send ->
            when (evt) {
                is Either.Error -> {
                    // An Error event ends the stream by throwing a RouteError with status 423
                    // Locked instead of forwarding anything to the client.
                    throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
                }
                is Either.Value -> {
                    send(evt.value)
                }
            }
        }
    )
}
