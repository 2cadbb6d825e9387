/*
 * Builds a Migrate0To1Request from the call's path parameters only, via parseParams, and raises a
 * Bad Request RouteError naming the route's verb and pattern when that returns null.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class PostMigrate0To1Params(private val `thisArgs`: ApiRoute):
        suspend (ApplicationCall) -> Migrate0To1Request {

    override suspend fun invoke(call: ApplicationCall): Migrate0To1Request {
        return thisArgs.parseParams(call.parameters) ?: 
            throw RouteError("Missing or malformed parameters for ${thisArgs.verb} ${thisArgs.pattern}", HttpStatusCode.BadRequest)
    }
}
