/*
 * Builds a benchmark request from path parameters and a route-specific parser, rejecting any
 * failure as a 400 error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.BenchmarkRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun parseNonQueryRequest(route: ApiRoute, call: ApplicationCall): BenchmarkRequest {
    val parser = nonQueryParser(route, call)

    // A null from parseNonQuery becomes a 400 that names the route's verb and pattern.
    return route.parseNonQuery(call.parameters, parser)
        ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
