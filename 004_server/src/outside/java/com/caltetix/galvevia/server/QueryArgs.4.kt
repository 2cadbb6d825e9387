package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.EntryRequest
import io.ktor.server.application.ApplicationCall

/**
 * The parseQuery result is returned as is, so this wrapper never raises a RouteError itself.
 */
suspend fun ApiRoute.queryArgs(call: ApplicationCall): EntryRequest =
    parseQuery(call.request.queryParameters)
