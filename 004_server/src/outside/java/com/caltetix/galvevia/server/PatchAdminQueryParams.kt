package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.UserUpdateRequest
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

// Parses the route arguments from the query parameters.
suspend fun ApplicationCall.patchAdminQueryParams(
    route: ApiRoute<Pair<Uuid, UserUpdateRequest>, *>,
): Pair<Uuid, UserUpdateRequest> = route.parseQuery(request.queryParameters)
