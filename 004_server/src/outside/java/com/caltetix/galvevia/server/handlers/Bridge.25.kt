package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.CSERoute
import com.caltetix.galvevia.common.CloseReasons
import com.caltetix.galvevia.common.Elevation
import com.caltetix.galvevia.server.db.User
import io.ktor.server.application.ApplicationCall
import io.ktor.server.auth.authentication
import io.ktor.server.auth.jwt.JWTPrincipal
import io.ktor.server.routing.Route
import io.ktor.server.websocket.webSocket
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

@PublishedApi
internal fun findUser(userId: String): User
{
    // An unknown id counts as an authorization failure, not as a missing resource.
    return User.findById(userId) ?: throw RouteError.CSERouteError("User not found", CloseReasons.NOT_AUTHORIZED)
}

inline fun <reified TParams: Any, TEvent: Any, TExtra: Any> Route.cseAuth(
    api: CSERoute<TParams, TEvent>,
    noinline verifyUser: suspend (TParams, User) -> Unit,
    noinline setup: suspend (TParams, User) -> TExtra,
    noinline onClose: suspend (TParams, User, TExtra) -> Unit,
    noinline handler: suspend (TParams, User, TExtra, TEvent) -> Unit,
) {
    // Checked once when the route is registered, so a mismatched elevation fails at startup
    // instead of on each connection.
    require(api.elevation == Elevation.AUTH) { "CSE ${api.pattern} can only be used with ${api.elevation}" }
    // Resolves the user from the JWT claim, then lets verifyUser reject it.
    val extra: suspend (ApplicationCall, TParams) -> User = { call, params ->
        val userId =
            call.authentication.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)

        val user = transaction {
            // A missing user throws inside the transaction, so the error escapes it and verifyUser
            // never runs.
            findUser(userId)
        }
        verifyUser(params, user)
        user
    }

    webSocket(api.pattern) {
        cseAuthHandler(api, extra, setup, handler, onClose)
    }
}

inline fun <reified TParams: Any, TEvent: Any, TExtra: Any> Route.cseAdmin(
    api: CSERoute<TParams, TEvent>,
    noinline setup: suspend (TParams, User) -> TExtra,
    noinline onClose: suspend (TParams, User, TExtra) -> Unit,
    noinline handler: suspend (TParams, User, TExtra, TEvent) -> Unit,
) {
    require(api.elevation == Elevation.ADMIN) { "CSE ${api.pattern} can only be used with ${api.elevation}" }
    // This admin check is the only difference from cseAuth; non-admins are rejected with
    // NOT_AUTHORIZED, the same reason as a missing user.
    val verifyUser: suspend (TParams, User) -> Unit = { _, user ->
        if (!user.isAdmin)
            throw RouteError.CSERouteError("Admin access required", CloseReasons.NOT_AUTHORIZED)
    }
    // Resolves the user from the JWT claim, then lets verifyUser reject it.
    val extra: suspend (ApplicationCall, TParams) -> User = { call, params ->
        val userId =
            call.authentication.principal<JWTPrincipal>()?.payload?.getClaim("pb-user-id")?.asString()
                ?: throw RouteError.CSERouteError("Missing user claim", CloseReasons.NOT_AUTHORIZED)

        val user = transaction {
            findUser(userId)
        }
        verifyUser(params, user)
        user
    }


    webSocket(api.pattern) {
        cseAuthHandler(api, extra, setup, handler, onClose)
    }
}
