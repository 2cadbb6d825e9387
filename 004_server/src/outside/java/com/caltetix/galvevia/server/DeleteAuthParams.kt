/*
 * Reads a Uuid from the call's parameters through the route's parseParams.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun deleteAuthParams(apiRoute: ApiRoute<*, *, *, *>, call: ApplicationCall): Uuid {
    val parameters = call.parameters
    // A null result means missing or malformed input and becomes a 400 RouteError that names the
    // route's verb and pattern.
    return apiRoute.parseParams(parameters)
        ?: throw RouteError("Missing or malformed parameters for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
}
