/*
 * Reads a call's body as an EmptyRequest for one route, and is itself a suspend function of the
 * call.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

class AuthBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> EmptyRequest {
    override suspend operator fun invoke(call: ApplicationCall): EmptyRequest {
        try {
            return call.receive<EmptyRequest>()
        } catch (e: ContentTransformationException) {
            // A body Ktor cannot convert becomes a 400 RouteError naming the route's verb and
            // pattern, so the client learns which route failed.
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
