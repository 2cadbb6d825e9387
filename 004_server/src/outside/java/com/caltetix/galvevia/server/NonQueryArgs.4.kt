package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun ApplicationCall.parseNonQueryArgs(route: ApiRoute): ProjectRequest {
    // The body is received only through this callback, after the URL parameter has parsed; any
    // null result becomes a 400.
    return route.parseNonQuery(parameters) { type, urlParam -> receiveNonQueryBody(route, type, urlParam) } ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
