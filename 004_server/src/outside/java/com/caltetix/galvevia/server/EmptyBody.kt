package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.PartialVersionRequest

import io.ktor.server.application.ApplicationCall

import kotlin.uuid.Uuid

/**
 * Argument source for routes that carry no request data; the call is never read.
 */
class EmptyBody: suspend (ApplicationCall) -> Pair<Uuid, PartialVersionRequest> {
    // The empty request is handed back in place of the parsed arguments
    override suspend fun invoke(call: ApplicationCall): Pair<Uuid, PartialVersionRequest> =
        EmptyRequest() as Pair<Uuid, PartialVersionRequest>
}
