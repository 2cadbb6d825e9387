/*
 * Serializable payload carrying an invite UUID plus name and pass strings.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class SignupRequest(
    val invite: Uuid,
    val name: String,
    val pass: String
)
