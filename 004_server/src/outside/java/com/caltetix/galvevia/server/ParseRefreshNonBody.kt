/*
 * Builds a RefreshRequest for this route from the call's query string together with its call
 * parameters, and turns a missing result into a 400 error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend inline fun ApiRoute<RefreshRequest>.parseRefreshNonBody(call: ApplicationCall): RefreshRequest {
    // parseNonBody signals missing or malformed input by returning null; the elvis turns that into
    // a RouteError naming the route's verb and pattern.
    return parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
