/*
 * Serializable value pairing a benchmark's Uuid with its name, without any entries.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkSummary(
    val id: Uuid,
    val name: String
)
