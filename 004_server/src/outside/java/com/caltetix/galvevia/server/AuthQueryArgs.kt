/*
 * Parses an EmptyRequest for one route from the query string only.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest

import io.ktor.server.application.ApplicationCall

class AuthQueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> EmptyRequest {
    override suspend operator fun invoke(call: ApplicationCall): EmptyRequest {
        // parseQuery's result is returned as is; no RouteError is raised here.
        return route.parseQuery(call.request.queryParameters)
    }
}
