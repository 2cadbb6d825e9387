package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun ApplicationCall.parseParamArgs(route: ApiRoute): LogoutRequest {
    // Only path parameters are consulted, never the query string or body; null means 400.
    return route.parseParams(parameters) ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
