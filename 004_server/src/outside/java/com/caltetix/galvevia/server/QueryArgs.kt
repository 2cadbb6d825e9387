package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute

import io.ktor.server.application.ApplicationCall

/**
 * Extract the query parameters for GET handlers.
 *
 * @receiver the route
 * @param call the application call
 */
suspend fun ApiRoute<*, *, *>.queryArgs(call: ApplicationCall): Any =
    parseQuery(call.request.queryParameters)
