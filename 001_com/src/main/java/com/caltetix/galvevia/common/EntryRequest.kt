package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Warmup and measurement samples are both expressed in the single unit field below.
 */
@ToPartialize
@Serializable
data class EntryRequest @OptIn(ExperimentalUuidApi::class) constructor(
    val version: Uuid,
    val timestamp: Instant,
    val projectId: Uuid,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
    val input: String,
    val hardware: String,
)
