/*
 * Reads a LogoutRequest from the body of a Ktor call and turns a body that cannot be converted
 * into a RouteError with Bad Request status naming the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.LogoutRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

class PostLogoutBody(private val `thisArgs`: ApiRoute<LogoutRequest, *>):
        suspend (ApplicationCall) -> LogoutRequest {

    override suspend fun invoke(call: ApplicationCall): LogoutRequest {
        return try { call.receive(LogoutRequest::class) }

        catch (e: ContentTransformationException) {
            // Only conversion failures become a 400 here; any other exception thrown by receive
            // passes through unchanged.
            throw RouteError("Malformed request body for ${thisArgs.verb} ${thisArgs.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
