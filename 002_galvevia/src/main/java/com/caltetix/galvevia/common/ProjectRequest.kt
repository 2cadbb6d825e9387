/*
 * Serializable data naming a project and stating whether it is public.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

@Serializable
@ToPartialize
data class ProjectRequest(val name: String, val isPublic: Boolean)
