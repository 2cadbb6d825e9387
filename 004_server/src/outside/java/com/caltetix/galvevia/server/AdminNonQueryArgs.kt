package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

/**
 * The bridge result is cast unchecked to the (user id, update) pair; a null parse result becomes
 * 400 Bad Request.
 */
@Suppress("UNCHECKED_CAST")
suspend fun adminNonQueryArgs(call: ApplicationCall, route: ApiRoute<Pair<Uuid, UserUpdateRequest>, *>) =
    route.parseNonQuery(call.parameters) { bodyType, urlParam ->
        adminNonQueryBody(route, call, bodyType, urlParam) as Pair<Uuid, UserUpdateRequest>
    } ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
