package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Property names become the serialized field names, so renaming one changes the wire format.
 */
@Serializable
data class EntryResponse(
    val id: Uuid,
    val labelId: Uuid,
    val timestamp: Instant,
    val warmups: List<Float>,
    val measurements: List<Float>,
    val unit: TimeUnit,
    val input: String,
    val hardware: String,
)
