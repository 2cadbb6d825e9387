/*
 * Builds a Migrate0To1Request from the query string and the path parameters together rather than
 * from the body, and rejects the call with a Bad Request RouteError when parsing yields null.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class PostMigrate0To1NonBody(private val `thisArgs`: ApiRoute):
        suspend (ApplicationCall) -> Migrate0To1Request {

    override suspend fun invoke(call: ApplicationCall): Migrate0To1Request {
        // A null result covers both absent and malformed values, so the error message cannot tell
        // them apart.
        return thisArgs.parseNonBody(call.request.queryParameters, call.parameters) ?: 
            throw RouteError("Missing or malformed parameters for ${thisArgs.verb} ${thisArgs.pattern}", HttpStatusCode.BadRequest)
    }
}
