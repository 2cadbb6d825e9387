/*
 * Wraps a DELETE route as a handler that returns the route's query-string parse result with no
 * error mapping.
 */
package com.caltetix.galvevia.server

import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

private class DeleteAuthQueryArgs(
    private val route: DeleteGlobalRoute<*, *, *>,
) : suspend (ApplicationCall) -> Uuid {
    override suspend fun invoke(call: io.ktor.server.application.ApplicationCall): Uuid {
        return route.parseQuery(call.request.queryParameters)
    }
}
