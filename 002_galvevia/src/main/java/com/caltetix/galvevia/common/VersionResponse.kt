/*
 * Serializable record pairing a Uuid id with name, color and meta strings; unlike VersionRequest,
 * it has no benchmarkId.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class VersionResponse(
    val id: Uuid,
    val name: String,
    val color: String,
    val meta: String
)
