/*
 * Extracts a Uuid for one route from the call's parameters together with the result of
 * nonQueryBody, failing with status 400 on a null.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

import kotlin.uuid.Uuid

class AuthNonQueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Uuid {
    override suspend operator fun invoke(call: ApplicationCall): Uuid {
        // nonQueryBody is awaited before parsing starts, so it runs even when the parameters turn
        // out bad.
        return route.parseNonQuery(call.parameters, nonQueryBody(route, call)) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
