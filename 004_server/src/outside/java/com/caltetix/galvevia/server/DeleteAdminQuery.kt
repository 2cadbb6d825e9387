/*
 * Reads DeleteAdmin's argument from the request's query string through parseQuery. Unlike its
 * sibling files, it adds no RouteError here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun ApplicationCall.parseDeleteAdminQuery(route: ApiRoute.DeleteAdmin): Uuid? {
    // Whatever parseQuery returns, including null, goes straight back to the caller.
    return route.parseQuery(this.request.queryParameters)
}

suspend fun ApiRoute<Uuid, *, *, Uuid>.deleteAdminQuery(call: ApplicationCall): Uuid =
  parseQuery(call.request.queryParameters)
