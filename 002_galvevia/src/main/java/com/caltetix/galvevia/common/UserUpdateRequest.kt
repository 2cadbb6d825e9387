/*
 * Serializable payload with two optional fields that default to null, so a request may omit
 * either.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
data class UserUpdateRequest(
    val projectLimit: Int? = null,
    val isAdmin: Boolean? = null
)
