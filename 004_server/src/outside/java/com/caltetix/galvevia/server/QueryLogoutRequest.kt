/*
 * Parses a logout request from the URL query string rather than from path parameters.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.LogoutRequest

import io.ktor.server.application.ApplicationCall

private suspend fun queryLogoutRequest(route: ApiRoute, call: ApplicationCall): LogoutRequest =
    route.parseQuery(call.request.queryParameters)
