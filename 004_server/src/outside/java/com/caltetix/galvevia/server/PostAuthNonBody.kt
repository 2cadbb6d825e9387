package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.server.handlers.RouteError
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall

/**
 * Processes the given [ApiRoute] call by parsing the [ApplicationCall.parameters]
 * and [ApplicationCall.request.queryParameters], returning the resulting
 * [EmptyRequest] request for the handler to process.
 * Otherwise, if necessary parameters are missing or malformed, responds with
 * BadRequest 400 error.
 */
internal suspend fun ApiRoute.postAuthNonBody(call: ApplicationCall): EmptyRequest
	= parseNonBody(call.request.queryParameters, call.parameters) ?:
		throw RouteError("Missing or malformed parameters for $verb $pattern", HttpStatusCode.BadRequest)
