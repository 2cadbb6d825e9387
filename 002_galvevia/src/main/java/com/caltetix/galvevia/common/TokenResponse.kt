/*
 * Serializable payload pairing an access string with a refresh UUID.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class TokenResponse(
    val access: String,
    val refresh: Uuid
)
