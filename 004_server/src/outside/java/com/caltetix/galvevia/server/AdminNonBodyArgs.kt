/*
 * Parses an admin route's path and query parameters through the route, and a null result becomes a
 * 400 RouteError naming the verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun adminNonBodyArgs(call: ApplicationCall, route: ApiRoute) =
    route.parseNonBody(call.request.queryParameters, call.parameters)
        ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
