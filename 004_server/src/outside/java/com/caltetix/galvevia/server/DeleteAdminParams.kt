/*
 * Reads DeleteAdmin's argument from `call.parameters` alone through parseParams. A null result
 * becomes a 400 RouteError naming the verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun ApplicationCall.parseDeleteAdminParams(route: ApiRoute.DeleteAdmin): Uuid? {
    return route.parseParams(this.parameters) ?:
            throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

/**
 * This is the same logic as parseDeleteAdminParams, written as an extension on any ApiRoute whose
 * second and fourth type arguments are Uuid.
 */
suspend fun ApiRoute<*, Uuid, Any?, Uuid>.deleteAdminParams(call: ApplicationCall): Uuid =
  parseParams(call.parameters)
      ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
