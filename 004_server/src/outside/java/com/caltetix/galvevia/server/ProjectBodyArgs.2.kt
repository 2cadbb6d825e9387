package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

/**
 * Reified so T::class is available to receive. Only ContentTransformationException becomes 400;
 * any other failure propagates unchanged.
 */
suspend inline fun <reified T: ProjectRequest> projectBodyArgs(apiRoute: ApiRoute, call: ApplicationCall): T {
    try {
        val body = call.receive(T::class)
        return body
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
    }
}
