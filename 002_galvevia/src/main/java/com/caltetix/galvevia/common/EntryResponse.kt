/*
 * Holds one serializable entry that links three Uuid ids with float warmup and measurement lists,
 * a TimeUnit, and input and hardware strings.
 */
package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * The constructor opts into ExperimentalTime because its timestamp parameter uses the experimental
 * kotlin.time Instant.
 */
@Serializable
data class EntryResponse @OptIn(kotlin.time.ExperimentalTime::class) constructor(
    val id: Uuid,
    val benchmarkId: Uuid,
    val versionId: Uuid,
    val timestamp: Instant,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
    val input: String,
    val hardware: String
)
