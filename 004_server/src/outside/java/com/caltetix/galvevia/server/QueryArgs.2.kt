package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialVersionRequest

import io.ktor.server.application.ApplicationCall

import kotlin.uuid.Uuid

class QueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    /**
     * Query parameters only; parseQuery yields the pair directly, so this class adds no 400
     * mapping.
     */
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        route.parseQuery(call.request.queryParameters)
}
