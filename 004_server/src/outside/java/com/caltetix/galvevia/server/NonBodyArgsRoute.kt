/*
 * Extracts a Uuid for a route from a call's query string and path parameters; when parseNonBody
 * yields null, the request is rejected with a RouteError carrying HTTP 400 and the route's verb
 * and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

class NonBodyArgsRoute(val route: ApiRoute) {
    suspend operator fun invoke(call: ApplicationCall): Uuid =
        route.parseNonBody(call.request.queryParameters, call.parameters)
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
