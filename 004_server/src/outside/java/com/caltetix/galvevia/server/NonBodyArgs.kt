package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Extract the parameters for a route and return the corresponding parameter object.
 *
 * @receiver the route
 * @param call the application call
 */
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute<*, *, *>.nonBodyArgs(call: ApplicationCall): Any {
    // A null from parseNonBody becomes a 400 naming the verb and pattern, so callers never receive
    // null.
    return parseNonBody(call.request.queryParameters, call.parameters) ?:
           throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
