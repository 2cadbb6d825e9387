package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest

import io.ktor.server.application.ApplicationCall

/**
 * Argument source for routes that carry no request data; the call is never read.
 */
class EmptyBody: suspend (ApplicationCall) -> EmptyRequest {
    // The empty request is handed back in place of the parsed arguments
    override suspend fun invoke(call: ApplicationCall): EmptyRequest =
        EmptyRequest()
}
