/*
 * Produces an EntryRequest without reading the call at all, building a fresh EmptyRequest on every
 * invocation.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.EntryRequest
import io.ktor.server.application.ApplicationCall

class EmptyEntryHandler : suspend (ApplicationCall) -> EntryRequest {
    override suspend fun invoke(call: ApplicationCall): EntryRequest {
        return EmptyRequest() as EntryRequest
    }
}
