/*
 * Deserializes an admin route's request body as EmptyRequest, so a body that cannot be converted
 * becomes a 400 Bad Request RouteError naming the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

suspend fun adminBodyArgs(call: ApplicationCall, route: ApiRoute) = try {
    call.receive(EmptyRequest::class)
} catch (_: ContentTransformationException) {
    throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
