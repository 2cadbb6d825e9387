/*
 * Decodes a route's request of type T from the call's query string alone.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.ProjectRequest
import io.ktor.server.application.ApplicationCall

suspend inline fun <reified T: ProjectRequest> projectQueryArgs(
    apiRoute: ApiRoute,
    call: ApplicationCall,
): T {
    // parseQuery returns T directly, so unlike projectParamArgs there is no null-to-400 mapping.
    return apiRoute.parseQuery(call.request.queryParameters)
}
