/*
 * Parses an EmptyRequest for one route from the call's parameters alone, leaving the query string
 * and body unread.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class AuthParamArgs(private val route: ApiRoute): suspend (ApplicationCall) -> EmptyRequest {
    override suspend operator fun invoke(call: ApplicationCall): EmptyRequest {
        // A null from the route's parser leads to a 400 RouteError that names the verb and
        // pattern.
        return route.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
