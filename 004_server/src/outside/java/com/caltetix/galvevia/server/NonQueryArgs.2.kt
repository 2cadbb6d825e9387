package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * A null result from parseNonQuery is reported to the client as 400 Bad Request.
 */
inline suspend fun <reified TReq : Any> ApiRoute.nonQueryArgs(call: ApplicationCall): TReq = parseNonQuery(call.parameters) { type, urlParam ->
        parseNonQueryBody<TReq>(type, urlParam, call, this@nonQueryArgs)
    } ?: throw RouteError("Missing or malformed parameters for ${verb} ${pattern}", HttpStatusCode.BadRequest)
