package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Parses the route's non-query arguments from the call's parameters,
 * failing with a bad-request error when they are missing or malformed.
 */
suspend fun <Req: EmptyRequest> ApiRoute<Req, *>.nonQueryArgs(call: ApplicationCall): Req {
    // A null result from parseNonQuery means the parameters were missing or malformed. It becomes
    // a 400 error naming this route's verb and pattern.
    return parseNonQuery(call.parameters, nonQueryLambda(this, call))
        ?: throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
}
