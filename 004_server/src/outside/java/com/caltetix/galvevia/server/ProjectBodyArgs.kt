package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.PartialProjectRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.Uuid
import com.caltetix.galvevia.common.ProjectRequest

class ProjectBodyArgs(private val route: ApiRoute): suspend (ApplicationCall) -> Pair<Uuid, PartialProjectRequest> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialProjectRequest> = try {
        // Only the raw Pair class reaches receive, so the element types are asserted by the
        // unchecked cast, not checked.
        call.receive(Pair::class) as Pair<Uuid, PartialProjectRequest>
    } catch(e: ContentTransformationException) {
        // Only conversion failures become 400 naming the route's verb and pattern; other
        // exceptions propagate unchanged.
        throw RouteError("Malformed request body for ${route.verb} ${route.pattern}", HttpStatusCode.BadRequest)
    }
}

/**
 * Reified so T::class is available to receive. Only ContentTransformationException becomes 400;
 * any other failure propagates unchanged.
 */
suspend inline fun <reified T: ProjectRequest> projectBodyArgs(apiRoute: ApiRoute, call: ApplicationCall): T {
    try {
        val body = call.receive(T::class)
        return body
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)
    }
}
