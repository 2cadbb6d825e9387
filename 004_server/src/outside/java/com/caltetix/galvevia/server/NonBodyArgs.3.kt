package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

internal class NonBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    /**
     * The query string goes first and the path parameters second; a null result becomes a 400
     * naming the route.
     */
    override suspend fun invoke(call: ApplicationCall) = route.parseNonBody(call.request.queryParameters, call.parameters) ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
}
