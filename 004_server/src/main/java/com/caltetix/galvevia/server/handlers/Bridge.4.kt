package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext

/**
 * Builds an authenticated route handler: the JWT user is resolved, the getter reads the
 * request input, and the wrapper's status/body pair is sent back. Errors are turned into
 * JSON error responses by [RouteError.Companion.wrappedAuth].
 */
fun wrapperAuth(wrapper: suspend (User, Any?) -> Pair<HttpStatusCode, Any>, getter: suspend (RoutingCall) -> Any?): suspend RoutingContext.() -> Unit = {
    with(RouteError) {
        // The getter runs inside this block, so request input is read only after the user is
        // resolved, and its exceptions reach wrappedAuth.
        wrappedAuth { user ->
            wrapper(user, getter(call))
        }
    }
}
