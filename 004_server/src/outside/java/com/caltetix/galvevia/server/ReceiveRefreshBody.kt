/*
 * Reads the request body as a RefreshRequest through Ktor's receive, and turns a body that can't
 * be converted into a 400 RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

suspend inline fun ApiRoute<RefreshRequest, *>.receiveRefreshBody(call: ApplicationCall): RefreshRequest {
    return try {
        call.receive<RefreshRequest>()
    } catch (e: ContentTransformationException) {
        // Only ContentTransformationException is mapped; other exceptions from receive propagate,
        // and the cause is dropped from the message.
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }
}
