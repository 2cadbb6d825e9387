/*
 * Produces a Migrate0To1Request from a route's URL parameters and request body, and turns a failed
 * parse into a 400 RouteError.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.Migrate0To1Request
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

suspend fun migrateNonQueryRoute(
    apiRoute: ApiRoute,
    call: ApplicationCall,
): Migrate0To1Request {
    // parseNonQuery hands the body class and parsed URL args to the lambda, and a null result
    // becomes a 400.
    val bodyArgs = apiRoute.parseNonQuery(call.parameters) { type, urlArgs ->
        migrateNonQueryBody<Migrate0To1Request>(apiRoute, call, type, urlArgs)
    } ?: throw RouteError("Missing or malformed parameters for ${apiRoute.verb} ${apiRoute.pattern}", HttpStatusCode.BadRequest)

    return bodyArgs
}
