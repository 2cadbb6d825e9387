/*
 * Answers a request rejected by the CORS check: it sets the given status first, then sends a fixed
 * error body with that status.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ErrorResponse
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond

suspend fun corsFailedResponder(call : ApplicationCall, status : HttpStatusCode) {
    call.response.status(status)
    call.respond(ErrorResponse("Access Forbidden: CORS failed."))
}
