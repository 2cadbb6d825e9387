/*
 * Carries a benchmark result entry in which every field is optional, so a request may supply only
 * some fields.
 */
package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding succeeds when a field is absent from the input.
 */
@Serializable
data class PartialEntryRequest(
    val version: Uuid? = null,
    val timestamp: Instant? = null,
    val benchmarkId: Uuid? = null,
    val warmups: List<Float>? = null,
    val measurements: List<Float>? = null,
    val unit: TimeUnit? = null,
    val input: String? = null,
    val hardware: String? = null,
)
