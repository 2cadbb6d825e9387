/*
 * Reads a route's Uuid from the call's path parameters through parseParams. A null result is
 * reported as a 400 RouteError carrying the route's verb and pattern.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class ParamArgsParser<TReq : Any>(private val route: ApiRoute<TReq, Uuid, *>) : suspend (ApplicationCall) -> Uuid {
    override suspend fun invoke(call: ApplicationCall): Uuid {
        return route.parseParams(call.parameters) ?: throw RouteError(
            "Missing or malformed parameters for ${route.verb} ${route.pattern}",
            HttpStatusCode.BadRequest,
        )
    }
}
