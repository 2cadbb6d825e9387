/*
 * Gives routes with no request data a new EmptyRequest on each call, without reading the call.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall

internal class EmptyRequestSupplier: suspend (ApplicationCall) -> EmptyRequest {
    override suspend fun invoke(call: ApplicationCall): EmptyRequest {
        return EmptyRequest()
    }
}
