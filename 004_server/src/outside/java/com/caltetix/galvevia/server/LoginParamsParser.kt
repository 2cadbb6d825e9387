/*
 * Builds a LoginRequest from a call's parameters through the given ApiRoute's parseParams. A null
 * result is turned into a RouteError that carries an HTTP status.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.LoginRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

class LoginParamsParser(private val route: ApiRoute) {
    // Parses the call's parameters, failing with 400 when they are missing or malformed.
    suspend fun parse(call: ApplicationCall): LoginRequest {
        // A null from parseParams becomes a RouteError with status 400, and its message names the
        // route's verb and pattern.
        return route.parseParams(call.parameters) ?: throw RouteError(
            "Missing or malformed parameters for ${route.verb} ${route.pattern}",
            HttpStatusCode.BadRequest)
    }
}
