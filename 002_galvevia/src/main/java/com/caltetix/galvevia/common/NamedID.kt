/*
 * Serializable pair of a name and a UUID.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

@Serializable
data class NamedID(val name: String, val id: Uuid)
