package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

// Parses the route arguments from the path parameters; fails with 400 when they are missing or malformed.
suspend fun ApplicationCall.patchAdminPathParams(
    route: ApiRoute<Pair<Uuid, UserUpdateRequest>, *>,
): Pair<Uuid, UserUpdateRequest> {
    // A null from parseParams means a missing or malformed argument, and becomes a 400 naming the
    // route's verb and pattern.
    return route.parseParams(parameters) ?: throw RouteError(
        "Missing or malformed parameters for ${route.verb} ${route.pattern}",
        HttpStatusCode.BadRequest,
    )
}
