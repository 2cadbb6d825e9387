/*
 * Serializable wrapper that holds exactly one kotlin.uuid Uuid value.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class UuidResponse(val uuid: Uuid)
