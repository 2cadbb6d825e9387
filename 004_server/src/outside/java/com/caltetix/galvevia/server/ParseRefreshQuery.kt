/*
 * Builds a RefreshRequest from the query string alone; parseQuery returns non-null, so no 400
 * mapping happens here.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import com.caltetix.galvevia.common.RefreshRequest

import io.ktor.server.application.ApplicationCall

suspend inline fun ApiRoute<RefreshRequest>.parseRefreshQuery(call: ApplicationCall): RefreshRequest {
    return parseQuery(call.request.queryParameters)
}
