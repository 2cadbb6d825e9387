/*
 * Deserializes the call's body into an EntryRequest, acting as a suspend function value bound to
 * one route so that errors can name that route.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EntryRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

class BodyArgsHandler(private val route: ApiRoute<EntryRequest, *>) :
    suspend (ApplicationCall) -> EntryRequest {
    /**
     * If receive throws ContentTransformationException, it is rethrown as a RouteError with 400
     * Bad Request that names the route's verb and pattern.
     */
    override suspend fun invoke(call: ApplicationCall): EntryRequest {
        return try {
            call.receive(EntryRequest::class)
        } catch (_: ContentTransformationException) {
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
