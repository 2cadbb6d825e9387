package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

/**
 * Processes the given [ApiRoute] call by parsing the [ApplicationCall.request.queryParameters],
 * returning the resulting [EmptyRequest] request for the handler to process,
 * or null if parsing yields nothing.
 */
internal suspend fun ApiRoute.postAuthQuery(call: ApplicationCall): EmptyRequest?
	= parseQuery(call.request.queryParameters)
