/*
 * Parses a version request from path parameters, turning a null result into a 400 route error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * The error text names the route's verb and pattern for the client.
 */
private suspend fun parseParamsRequest(route: ApiRoute, call: ApplicationCall): VersionRequest =
    route.parseParams(call.parameters)
        ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
