package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Extract the parameters of a route and return the corresponding parameter object.
 * @receiver the route
 * @param call the application call
 */
suspend fun ApiRoute<*, *, *>.paramArgs(call: ApplicationCall): Any =
    parseParams(call.parameters)
        ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
