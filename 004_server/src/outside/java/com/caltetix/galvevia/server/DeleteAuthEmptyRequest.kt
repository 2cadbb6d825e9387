/*
 * Builds a fresh EmptyRequest each time and never reads the call.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

suspend fun deleteAuthEmptyRequest(call: ApplicationCall): EmptyRequest {
    return EmptyRequest()
}
