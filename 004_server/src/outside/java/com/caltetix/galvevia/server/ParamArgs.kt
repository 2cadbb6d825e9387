/*
 * Builds the parameter object for routes whose arguments come only from the call's path
 * parameters, by passing call.parameters to the route's parseParams. When parseParams returns
 * null, the code throws a RouteError with HTTP 400 naming the route's verb and pattern. The
 * classes expose this as a suspend function of the call for places that take a call-to-arguments
 * function, while the extension functions return the value directly with a fixed type.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import com.caltetix.galvevia.common.PartialVersionRequest
import kotlin.uuid.Uuid
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.common.EntryRequest

/**
 * Extract the parameters of a route and return the corresponding parameter object.
 * @receiver the route
 * @param call the application call
 */
suspend fun ApiRoute<*, *, *>.paramArgs(call: ApplicationCall): Any =
    parseParams(call.parameters)
        ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)

class ParamArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        route.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

internal class ParamArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    override suspend fun invoke(call: ApplicationCall) = route.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

/**
 * Unlike the other entry points here, this one extends the call and takes the route as an
 * argument. The lookup and error are the same.
 */
suspend fun ApplicationCall.parseParamArgs(route: ApiRoute): LogoutRequest {
    return route.parseParams(parameters) ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}

suspend fun ApiRoute.paramArgs(call: ApplicationCall): EntryRequest =
    parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
