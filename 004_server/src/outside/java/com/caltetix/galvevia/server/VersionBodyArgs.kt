package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialVersionRequest
import com.caltetix.galvevia.server.handlers.RouteError

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive

import kotlin.uuid.Uuid

class VersionBodyArgs(private val route: ApiRoute<Pair<Uuid, PartialVersionRequest>, *>): suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> = try {
        // The id comes from the path and the body is received as the route's body type; the
        // unchecked cast asserts the element types, as only the Pair class is known at runtime.
        route.parseNonQuery(call.parameters) { type, urlParam -> (urlParam to call.receive(type)) as Pair<Uuid, PartialVersionRequest> }
            ?: throw RouteError("Missing or malformed parameters for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    } catch(e: ContentTransformationException) {
        // Only conversion failures become 400 naming the route's verb and pattern; other
        // exceptions propagate unchanged.
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}
