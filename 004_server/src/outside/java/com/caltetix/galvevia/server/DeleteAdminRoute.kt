package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyResponse
import com.caltetix.galvevia.server.db.User
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.RoutingContext

// Runs the handler for an authenticated admin user and responds with the returned status and body.
suspend inline fun <reified A: Any> RoutingContext.deleteAdminRoute(
    noinline wrapper: suspend (User, A) -> Pair<HttpStatusCode, EmptyResponse>,
    noinline getter: suspend (RoutingCall) -> A
) {
    with(RouteError) {
        wrappedAdmin { user ->
            val (status, payload) = wrapper(user, getter(call))

            // The status is set first so the payload goes out with the handler's chosen status
            // rather than the default one.
            call.response.status(status)
            call.respond(payload)
        }
    }
}
