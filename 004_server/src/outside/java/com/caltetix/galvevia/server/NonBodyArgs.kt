/*
 * Builds the parameter object for routes whose arguments come from the URL rather than a body.
 * Each function or class passes the call's query parameters and path parameters to the route's
 * parseNonBody. A null result becomes a RouteError with HTTP 400 naming the route's verb and
 * pattern. The classes wrap this as a suspend function of the call, so they can be passed where a
 * call-to-arguments function is expected, while the extension functions return the value directly
 * with a fixed type.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import com.caltetix.galvevia.common.PartialVersionRequest
import kotlin.uuid.Uuid
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.common.EntryRequest

/**
 * Extract the parameters for a route and return the corresponding parameter object.
 *
 * @receiver the route
 * @param call the application call
 */
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute<*, *, *>.nonBodyArgs(call: ApplicationCall): Any {
    // Query parameters go first and path parameters second, the same order every parseNonBody call
    // in this file uses.
    return parseNonBody(call.request.queryParameters, call.parameters) ?:
           throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}

class NonBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        route.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

internal class NonBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    override suspend fun invoke(call: ApplicationCall) = route.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApplicationCall.parseNonBodyArgs(route: ApiRoute): ProjectRequest {
    return route.parseNonBody(request.queryParameters, parameters) ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApiRoute.nonBodyArgs(call: ApplicationCall): EntryRequest =
    parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
