/*
 * Builds a VersionRequest for one route from the query string together with call.parameters,
 * without reading any body.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class NonBodyArgsHandler(private val route: ApiRoute) :
    suspend (ApplicationCall) -> VersionRequest {
    override suspend fun invoke(call: ApplicationCall): VersionRequest {
        // When parseNonBody returns null, the result is a RouteError with 400 Bad Request that
        // names the route.
        return route.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }

}
