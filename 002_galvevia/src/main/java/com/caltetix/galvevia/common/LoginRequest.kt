/*
 * Serializable login payload that carries the name and pass strings.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val name: String,
    val pass: String
)
