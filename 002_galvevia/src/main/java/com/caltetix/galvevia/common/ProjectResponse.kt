/*
 * Serializable project data that groups its ID, name, owner, visibility and editability flags with
 * its benchmarks and versions.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class ProjectResponse(val id: Uuid, val name: String, val owner: NamedID, val isPublic: Boolean, val isEditable: Boolean,
                           val benchmarks: List<BenchmarkResponse>, val versions: List<VersionResponse>)
