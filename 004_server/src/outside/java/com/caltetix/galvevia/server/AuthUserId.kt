/*
 * Gives a Ktor ApplicationCall a suspending way to obtain a user id as a Uuid, produced from an
 * EmptyRequest.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.EmptyRequest
import io.ktor.server.application.ApplicationCall
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
suspend fun ApplicationCall.authUserId(): Uuid = EmptyRequest() as Uuid
