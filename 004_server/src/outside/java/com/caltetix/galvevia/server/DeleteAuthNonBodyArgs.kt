/*
 * Adapts a DELETE route with a Unit body into a call handler that parses a Uuid from the query
 * string and path parameters together.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

private class DeleteAuthNonBodyArgs(
    private val route: DeleteGlobalRoute<Unit, *, *>,
) : suspend (ApplicationCall) -> Uuid {
    override suspend fun invoke(call: io.ktor.server.application.ApplicationCall): Uuid {
        // A null parse result becomes a 400 RouteError naming the route's verb and pattern.
        return route.parseNonBody(call.request.queryParameters, call.parameters)
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
