package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialProjectRequest
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

internal class QueryArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    /**
     * Reads the query string only; there is no null fallback, so parseQuery's result is returned
     * unchecked.
     */
    override suspend fun invoke(call: ApplicationCall) = route.parseQuery(call.request.queryParameters)
}
