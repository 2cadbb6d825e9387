/*
 * Builds the argument value for GET handlers from the query string only, by passing the request's
 * query parameters to the route's parseQuery. No null check or RouteError happens here, so
 * whatever parseQuery returns or throws reaches the caller unchanged.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall
import com.caltetix.galvevia.common.PartialVersionRequest
import kotlin.uuid.Uuid
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.common.EntryRequest

/**
 * Extract the query parameters for GET handlers.
 *
 * @receiver the route
 * @param call the application call
 */
suspend fun ApiRoute<*, *, *>.queryArgs(call: ApplicationCall): Any =
    parseQuery(call.request.queryParameters)

class QueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    // Path parameters are not consulted, so a value present only in the route pattern never
    // reaches parseQuery.
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        route.parseQuery(call.request.queryParameters)
}

internal class QueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    override suspend fun invoke(call: ApplicationCall) = route.parseQuery(call.request.queryParameters)
}

suspend fun ApiRoute.queryArgs(call: ApplicationCall): EntryRequest =
    parseQuery(call.request.queryParameters)
