/*
 * Parses a route's request from path parameters only via parseParams. When that yields null, it
 * answers 400 with the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend inline fun <
        reified TReq : Any,
        TResp : Any
> ApiRoute<TReq, TResp>.postAuthParseParams(call: ApplicationCall): TReq {
    return (parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest))
}
