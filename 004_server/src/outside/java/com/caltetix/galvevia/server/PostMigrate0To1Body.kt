/*
 * Reads a Migrate0To1Request from the body of a Ktor call. As a suspend function type, it can be
 * invoked directly by a route handler to get the typed request, or it fails with a Bad Request
 * RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

class PostMigrate0To1Body(private val `thisArgs`: ApiRoute<Migrate0To1Request, *>):
        suspend (ApplicationCall) -> Migrate0To1Request {

    override suspend fun invoke(call: ApplicationCall): Migrate0To1Request {
        return try { call.receive(Migrate0To1Request::class) }

        catch (e: ContentTransformationException) {
            // Only ContentTransformationException is mapped to a 400; other exceptions from
            // receive propagate as thrown.
            throw RouteError("Malformed request body for ${thisArgs.verb} ${thisArgs.pattern}", HttpStatusCode.BadRequest)
        }
    }
}
