/*
 * Parses a version request from the URL query string, and any parse exception passes up unchanged.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.VersionRequest

import io.ktor.server.application.ApplicationCall

private suspend fun queryVersionRequest(route: ApiRoute, call: ApplicationCall): VersionRequest =
    route.parseQuery(call.request.queryParameters)
