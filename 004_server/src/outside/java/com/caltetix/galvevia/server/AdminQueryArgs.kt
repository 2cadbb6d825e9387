/*
 * Returns route.parseQuery over the query string, with no RouteError mapping.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall

suspend fun adminQueryArgs(call: ApplicationCall, route: ApiRoute) = route.parseQuery(call.request.queryParameters)
