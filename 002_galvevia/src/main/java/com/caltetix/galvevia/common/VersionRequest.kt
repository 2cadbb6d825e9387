package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Serializable for transport; benchmarkId links this version to its benchmark.
 */
@Serializable
@ToPartialize
data class VersionRequest(
    val name: String,
    val color: String,
    val meta: String,
    val benchmarkId: Uuid
)
