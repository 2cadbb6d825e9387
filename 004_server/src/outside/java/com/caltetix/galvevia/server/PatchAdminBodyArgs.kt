/*
 * Decodes an admin patch body as a Pair of user id and update request, turning undecodable bodies
 * into a 400 naming the route.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.ContentTransformationException
import io.ktor.server.request.receive
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
@Suppress("UNCHECKED_CAST")
suspend fun ApiRoute.patchAdminBodyArgs(call: ApplicationCall): Pair<Uuid, UserUpdateRequest> {
    try {
        // Only Pair::class reaches receive, so the Uuid and UserUpdateRequest element types come
        // from the cast alone.
        return call.receive(Pair::class) as Pair<Uuid, UserUpdateRequest>
    } catch (e: ContentTransformationException) {
        throw RouteError("Malformed request body for ${verb} ${pattern}", HttpStatusCode.BadRequest)
    }
}
