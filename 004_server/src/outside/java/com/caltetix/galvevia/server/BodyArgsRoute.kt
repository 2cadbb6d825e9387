/*
 * Reads a request body as a Uuid for a route whose request type is Uuid, and turns an unreadable
 * body into a 400 RouteError.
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
 * The route is used only to name its verb and pattern in the error message.
 */
class BodyArgsRoute(val route: ApiRoute<Uuid, *>) {
    /**
     * Only ContentTransformationException is turned into a 400; any other failure from receive
     * propagates unchanged.
     */
    suspend operator fun invoke(call: ApplicationCall): Uuid = try {
        // The Uuid comes from the request body, not from a URL parameter.
        call.receive(Uuid::class)
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
