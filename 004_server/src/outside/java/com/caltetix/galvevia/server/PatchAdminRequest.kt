package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

/**
 * Nothing is read from the call; the request is the empty one.
 */
suspend fun ApplicationCall.patchAdminRequest(): EmptyRequest =
    EmptyRequest()
