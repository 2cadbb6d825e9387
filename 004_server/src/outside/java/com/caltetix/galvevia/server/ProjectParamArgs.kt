/*
 * Resolves a route's call parameters into a request of type T and rejects a null parse with a 400
 * RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend inline fun <reified T: ProjectRequest> projectParamArgs(
    apiRoute: ApiRoute,
    call: ApplicationCall
): T {
    // Ktor's call.parameters merges path and query parameters.
    val urlArgs: T = apiRoute.parseParams(call.parameters)
        ?: throw RouteError("Missing or malformed parameters for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
    return urlArgs
}
