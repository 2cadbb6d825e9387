/*
 * Builds a route's request object from the call's query and path parameters.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun <TReq : Any> ApiRoute<*, *, TReq, *>.postNonBodyArgs(call: ApplicationCall): TReq {
    // Null from the parser becomes a 400 RouteError naming the verb and pattern.
    return parseNonBody(call.request.queryParameters, call.parameters) ?:
        throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
