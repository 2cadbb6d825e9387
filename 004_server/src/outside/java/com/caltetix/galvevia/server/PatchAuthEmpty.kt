package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

// Reads nothing from the call; an EmptyRequest stands in for the request value.
@JvmName("patchAuthEmpty")
suspend fun patchAuthEmpty(call: ApplicationCall): EmptyRequest {
    return EmptyRequest()
}
