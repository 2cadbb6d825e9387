package com.caltetix.galvevia.common

import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any subset may be sent; omitted fields decode as null.
 */
@Serializable
data class PartialEntryRequest(val version: Uuid? = null, val timestamp: Instant? = null, val projectId: Uuid? = null,
                               val warmups: List<Float>? = null, val measurements: List<Float>? = null, val unit: TimeUnit? = null,
                               val input: String? = null, val hardware: String? = null)
