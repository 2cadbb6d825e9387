package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Reads both the query string and the path parameters; a null parse result becomes a 400 naming
 * the route.
 */
suspend fun ApplicationCall.parseNonBodyArgs(route: ApiRoute): ProjectRequest {
    return route.parseNonBody(request.queryParameters, parameters) ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
