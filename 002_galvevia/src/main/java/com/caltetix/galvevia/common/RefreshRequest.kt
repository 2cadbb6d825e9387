/*
 * Serializable payload holding one refresh token, stored as a UUID.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class RefreshRequest(
    val refreshToken: Uuid
)
