package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import com.caltetix.galvevia.common.UserUpdateRequest
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The unchecked cast checks only the Pair class, not the Uuid or UserUpdateRequest elements.
 */
@OptIn(ExperimentalUuidApi::class)
@Suppress("UNCHECKED_CAST")
suspend fun ApplicationCall.patchAdminRequest(): Pair<Uuid, UserUpdateRequest> =
    EmptyRequest() as Pair<Uuid, UserUpdateRequest>
