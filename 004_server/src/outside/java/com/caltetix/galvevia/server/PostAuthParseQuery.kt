/*
 * Parses a request from the query string alone and returns null to the caller instead of raising
 * an error.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ApiRoute

import io.ktor.server.application.ApplicationCall

suspend inline fun <
        reified TReq : Any,
        TResp : Any
> ApiRoute<TReq, TResp>.postAuthParseQuery(call: ApplicationCall): TReq? {
    return parseQuery(call.request.queryParameters)
}
