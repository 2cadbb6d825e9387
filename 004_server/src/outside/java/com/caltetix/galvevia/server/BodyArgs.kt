/*
 * Turns a request body into a typed value for an ApiRoute using Ktor's receive. Both functions
 * turn a ContentTransformationException into a RouteError with HTTP 400 that names the route's
 * verb and pattern, so a body that cannot be deserialized is reported as a client error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Extract and deserialize the request body.
 *
 * @receiver the route
 * @param call the application call
 */
suspend inline fun <reified TReq : Any> ApiRoute<*, *, TReq>.bodyArgs(call: ApplicationCall): TReq =
    try {
        // Reified TReq lets receive choose the deserializer from the class at runtime.
        call.receive(TReq::class)
    } catch(e: ContentTransformationException) {
        throw RouteError("Malformed request body for $verb $pattern", HttpStatusCode.BadRequest)
    }

@OptIn(ExperimentalUuidApi::class)
suspend fun ApiRoute.bodyArgs(call: ApplicationCall): Uuid {
    try {
        return call.receive(Uuid::class)
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${verb} ${pattern}", HttpStatusCode.BadRequest)
    }
}
