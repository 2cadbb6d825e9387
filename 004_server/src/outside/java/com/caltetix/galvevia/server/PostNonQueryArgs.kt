package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/** Extracts a (urlParam, body) pair from the parameters and body of [call]. */
public suspend fun ApiRoute.postNonQueryArgs(call: ApplicationCall): RefreshRequest =
    parseNonQuery(call.parameters) { type, urlParam -> parseNonQueryBody(call, type, urlParam) }
        ?: throw RouteError(
            "Missing or malformed parameters for $verb $pattern",
            HttpStatusCode.BadRequest,
        )
