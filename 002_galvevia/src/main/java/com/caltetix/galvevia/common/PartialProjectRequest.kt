/*
 * Serializable project request in which every field is optional and defaults to null.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
data class PartialProjectRequest(
    val name: String? = null,
    val isPublic: Boolean? = null,
)
