/*
 * Holds one error message as a serializable data object.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes it as an object with one msg field.
 */
@Serializable
data class ErrorResponse(
    val msg: String
)
