package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

/**
 * Query and path parameters are parsed together. A null result from parseNonBody becomes a 400 for
 * this route.
 */
suspend fun ApiRoute<Uuid, Uuid, Unit, Uuid>.deleteAdminNonBody(call: ApplicationCall): Uuid =
  parseNonBody(call.request.queryParameters, call.parameters)
    ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
