package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
internal class EmptyRequestSupplier: suspend (ApplicationCall) -> Uuid {
    /**
     * The call is ignored and no body is read; every request gets a new EmptyRequest.
     */
    override suspend fun invoke(call: ApplicationCall): Uuid {
        return EmptyRequest() as Uuid
    }
}
