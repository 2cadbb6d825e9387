package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Serializable for transport; benchmarkId holds the id of the project the version belongs to
 * (the property name is the wire key).
 */
@Serializable
@ToPartialize
data class VersionRequest(
    val name: String,
    val color: String,
    val meta: String,
    val benchmarkId: Uuid
)
