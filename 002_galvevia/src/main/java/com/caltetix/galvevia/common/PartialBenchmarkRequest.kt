/*
 * Serializable payload whose name and project id each default to null when omitted.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class PartialBenchmarkRequest(
    val name: String? = null,
    val projectId: Uuid? = null,
)
