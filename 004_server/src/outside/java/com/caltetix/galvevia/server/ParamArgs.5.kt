package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * A null from parseParams means path parameters were missing or malformed, and is reported as 400.
 */
suspend fun ApiRoute.paramArgs(call: ApplicationCall): EntryRequest =
    parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
