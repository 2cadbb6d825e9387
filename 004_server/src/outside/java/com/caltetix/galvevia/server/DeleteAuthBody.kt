/*
 * Reads a request body as a single Uuid and reports a conversion failure as a 400 RouteError
 * naming the route.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.Uuid

/**
 * The route is used only in the error message; the result depends only on the body.
 */
suspend fun deleteAuthBody(apiRoute: ApiRoute<*, *, *, *>, call: ApplicationCall): Uuid {
    // Only ContentTransformationException becomes a 400 naming the route; any other failure from
    // receive propagates unchanged.
    try {
        return call.receive(Uuid::class)
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
    }
}
