package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.server.db.User
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext

// Admin-only route handler: the request value from getter and the authenticated admin user go to wrapper,
// whose status and body become the response; auth and error responses come from RouteError's helpers.
internal fun wrapperAdmin(wrapper: suspend (User, Any) -> Pair<HttpStatusCode, Any>, getter: suspend (RoutingCall) -> Any): suspend RoutingContext.() -> Unit = {
    with(RouteError) {
        // getter runs inside this block, so the request value is read only when wrappedAdmin
        // invokes it with a user.
        wrappedAdmin { user -> wrapper(user, getter(call)) }
    }
}
