package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.auth.principal
import io.ktor.server.routing.Route
import io.ktor.server.sse.sse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

// ---- Begin SSE Route Wrappers ----

// note: in this chapter, SHIT might get real.

inline fun <reified TParams : Any, reified TEvent : Any, reified TInter, reified TFlow : Any> Route.wrapSSE(
    api: SSERoute<TParams, TEvent>,
    noinline extra: suspend (ApplicationCall, TParams) -> TInter, // step 1: get extra data
    noinline prepare: suspend (TInter, TParams, sender: suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>, // step 2: register the event bus
    noinline extract: suspend (SSEBus<TEvent>, TInter, TParams) -> SharedFlow<TFlow>, // step 3: extract the field from the bus
    noinline handler: suspend (TFlow, sender: suspend (TEvent) -> Unit) -> Unit, // step 4: sender
    noinline onCancel: suspend (SSEBus<TEvent>, TInter, TParams, CancellationException) -> Unit // on disconnect
) {
    // Arguments go to wrapSSEBlock by position, with onCancel ahead of handler, unlike this
    // function's own parameter order. Keep both orders matched when either signature changes.
    sse(api.pattern, wrapSSEBlock(api, extra, prepare, extract, onCancel, handler))
}

/**
 * The user comes from the JWT claim "pb-user-id"; a missing claim fails with 401. verifyUser runs
 * inside the extra step, so it can reject the request before prepare registers anything. The bus
 * is keyed by user id for both register and disconnect. An Either.Error from the flow ends the
 * stream with 423 Locked.
 */
inline fun <reified TParams : Any, reified TEvent : Any> Route.wrapAuthSSE(
    api: SSERoute<TParams, TEvent>,
    noinline verifyUser: suspend (User, TParams) -> Unit,
    noinline prepare: suspend (User, TParams, sender: suspend (KSerializer<TEvent>, TEvent) -> Unit) -> SSEBus<TEvent>,
) = wrapSSE(
    api = api,
    extra = { call, params ->
        val userId = call.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
            ?: throw RouteError("Missing user claim", HttpStatusCode.Unauthorized)
        val user = transaction { userLookup(userId) }
        verifyUser(user, params)
        user
    }, prepare = prepare,
    extract = { bus, user, _ -> bus.register(user.id.value) },
    handler = { it, sender -> when(it) {
        is Either.Error -> throw RouteError("This event stream has been discontinued.", HttpStatusCode.Locked)
        is Either.Value -> sender(it.value)
    } },
    onCancel = { bus, user, _, _ -> bus.disconnect(user.id.value) }
)

// ---- End SSE Route Wrappers ----
