/*
 * Deserialises a version request from the call body, and maps content conversion failures to 400
 * route errors.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

private suspend fun receiveVersionRequest(route: ApiRoute, call: ApplicationCall): VersionRequest = try {
    call.receive(VersionRequest::class)
} catch (e: ContentTransformationException) {
    throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
