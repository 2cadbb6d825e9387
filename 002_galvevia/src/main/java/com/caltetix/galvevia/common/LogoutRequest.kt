/*
 * Serializable logout payload holding a single refresh Uuid; the opt-in is required because
 * kotlin.uuid is experimental.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@OptIn(ExperimentalUuidApi::class)
@Serializable
data class LogoutRequest(
    val refresh: Uuid,
)
