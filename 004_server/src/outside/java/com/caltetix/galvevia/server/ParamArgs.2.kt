package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

import kotlin.uuid.Uuid

class ParamArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    /**
     * Reads path parameters only; a null from parseParams is answered 400 as missing or malformed,
     * naming the route.
     */
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        route.parseParams(call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
