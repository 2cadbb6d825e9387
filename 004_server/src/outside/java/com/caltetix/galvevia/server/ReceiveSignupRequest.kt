/*
 * Deserializes the call body into a SignupRequest, turning a ContentTransformationException into a
 * 400 RouteError that names the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.SignupRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

internal class ReceiveSignupRequest(private val route: ApiRoute) : suspend ApplicationCall.() -> SignupRequest {
    override suspend fun invoke(call: ApplicationCall): SignupRequest {
        try {
            // Only content-transformation failures are remapped here; any other exception from
            // receive propagates unchanged.
            return call.receive<SignupRequest>()
        } catch (e: ContentTransformationException) {
            throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
