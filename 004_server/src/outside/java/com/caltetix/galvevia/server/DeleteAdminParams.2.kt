package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

/**
 * Takes the Uuid from path parameters only. A null parse result, whether missing or malformed,
 * becomes a 400.
 */
suspend fun ApiRoute<*, Uuid, Any?, Uuid>.deleteAdminParams(call: ApplicationCall): Uuid =
  parseParams(call.parameters)
      ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
