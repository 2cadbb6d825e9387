/*
 * Serializable version request whose four fields all default to null, so the JSON may omit any of
 * them.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class PartialVersionRequest(
    val name: String? = null,
    val color: String? = null,
    val meta: String? = null,
    val benchmarkId: Uuid? = null,
)
