package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * Serialized by kotlinx.serialization; name is fixed once built, while isPublic can be reassigned.
 */
@Serializable
@ToPartialize
data class ProjectRequest(val name: String, var isPublic: Boolean)
