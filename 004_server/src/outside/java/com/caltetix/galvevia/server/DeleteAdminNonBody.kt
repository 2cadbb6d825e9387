/*
 * Turns a DeleteAdmin-style route's non-body arguments into a Uuid by passing both the query
 * string and `call.parameters` to parseNonBody. A null parse becomes a 400 RouteError that names
 * the verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

/**
 * Callers never receive null, despite the nullable return type, because a null parse throws. The
 * ApiRoute extension below does the same work but takes the call as its argument.
 */
suspend fun ApplicationCall.parseDeleteAdminNonBody(route: ApiRoute.DeleteAdmin): Uuid? {
    return route.parseNonBody(this.request.queryParameters, this.parameters) ?:
            throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApiRoute<Uuid, Uuid, Unit, Uuid>.deleteAdminNonBody(call: ApplicationCall): Uuid =
  parseNonBody(call.request.queryParameters, call.parameters)
    ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
