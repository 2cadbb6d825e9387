/*
 * Builds an EmptyRequest for one route from the query string and the call's parameters, without
 * reading any body.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class AuthNonBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> EmptyRequest {
    override suspend operator fun invoke(call: ApplicationCall): EmptyRequest {
        // The route's parser gets both parameter sets; a null result becomes a 400 RouteError
        // naming the verb and pattern.
        return route.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
