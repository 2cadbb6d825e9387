package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Query parameters are passed first and path parameters second; a null result is reported as 400.
 */
suspend fun ApiRoute.nonBodyArgs(call: ApplicationCall): EntryRequest =
    parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
