/*
 * Passes only the URL query parameters to parseQuery and returns its result unchanged, with no
 * RouteError raised here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.Uuid

suspend fun deleteAuthQuery(apiRoute: ApiRoute<*, *, *, *>, call: ApplicationCall): Uuid {
    val queryParameters = call.request.queryParameters
    return apiRoute.parseQuery(queryParameters)
}
