package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.PartialProjectRequest
import io.ktor.server.application.ApplicationCall
import kotlin.Pair
import kotlin.uuid.Uuid

// Reads nothing from the call; an EmptyRequest stands in for the request value.
@JvmName("patchAuthEmpty")
@Suppress("UNCHECKED_CAST")
suspend fun patchAuthEmpty(call: ApplicationCall): Pair<Uuid, PartialProjectRequest> {
    return EmptyRequest() as Pair<Uuid, PartialProjectRequest>
}
