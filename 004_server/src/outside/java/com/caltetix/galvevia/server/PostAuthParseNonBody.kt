/*
 * Parses a request from query and path parameters together, for bodiless routes.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend inline fun <
        reified TReq : Any,
        TResp : Any
> ApiRoute<TReq, TResp>.postAuthParseNonBody(call: ApplicationCall): TReq {
    // A null from parseNonBody means a missing or malformed value and becomes a 400 naming the
    // route.
    val query = (parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest))
    return query
}
