/*
 * Follows the same steps as deleteAuthParams, turning the route's parseParams result into a Uuid.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun deleteAuthPathParams(apiRoute: ApiRoute<*, *, *, *>, call: ApplicationCall): Uuid {
    val parameters = call.parameters
    // A null parse result is reported as a BadRequest RouteError that names the route.
    return apiRoute.parseParams(parameters)
        ?: throw RouteError("Missing or malformed parameters for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
}
