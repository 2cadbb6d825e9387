/*
 * Serializable request pairing a benchmark name with a project Uuid.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

@ToPartialize
@Serializable
data class BenchmarkRequest(
    val name: String,
    val projectId: Uuid,
)
