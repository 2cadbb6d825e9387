package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * The bridge result is cast unchecked to EmptyRequest; a null parse result becomes 400 Bad
 * Request.
 */
@Suppress("UNCHECKED_CAST")
suspend fun adminNonQueryArgs(call: ApplicationCall, route: ApiRoute) =
    route.parseNonQuery<EmptyRequest, EmptyRequest>(call.parameters) { bodyType, urlParam ->
        adminNonQueryBody(route, call, bodyType, urlParam) as EmptyRequest
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
