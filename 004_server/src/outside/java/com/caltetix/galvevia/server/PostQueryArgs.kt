/*
 * Builds a route's request object from the call's query string alone, without path parameters.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute
import io.ktor.server.application.ApplicationCall

suspend fun <TReq : Any> ApiRoute<*, *, TReq, *>.postQueryArgs(call: ApplicationCall): TReq =
    parseQuery(call.request.queryParameters)
