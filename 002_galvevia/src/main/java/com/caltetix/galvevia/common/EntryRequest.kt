/*
 * Holds one benchmark entry as a serializable record: its identifiers, a timestamp, warmup and
 * measurement value lists with a unit, and input and hardware strings.
 */
package com.caltetix.galvevia.common

import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * The OptIn is required because Uuid and kotlin.time.Instant are experimental APIs.
 */
@Serializable @OptIn(ExperimentalTime::class, ExperimentalUuidApi::class) @ToPartialize
data class EntryRequest(
    val version: Uuid,
    val timestamp: Instant,
    val benchmarkId: Uuid,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
    val input: String,
    val hardware: String
)
