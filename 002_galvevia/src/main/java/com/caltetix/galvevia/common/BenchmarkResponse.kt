/*
 * Serializable value holding a benchmark's Uuid, its name and its list of EntryResponse items.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class BenchmarkResponse(
    val id: Uuid,
    val name: String,
    val entries: List<EntryResponse>
)
