/*
 * Builds a Migrate0To1Request from the query string alone; unlike the sibling converters it raises
 * no RouteError itself, so whatever parseQuery throws reaches the caller unchanged.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Migrate0To1Request
import io.ktor.server.application.ApplicationCall

class PostMigrate0To1Query(private val `thisArgs`: ApiRoute):
        suspend (ApplicationCall) -> Migrate0To1Request {

    override suspend fun invoke(call: ApplicationCall): Migrate0To1Request {
        return thisArgs.parseQuery(call.request.queryParameters)
    }
}
