package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
data class HomeResponse(
    val username: String,
    val isAdmin: Boolean,
    val projectLimit: Int,
    val ownProjects: List<ProjectSummary>,
    val publicProjects: List<ProjectSummary>,
) {
    @Serializable
    data class ProjectSummary(val id: Uuid, val name: String, val isPublic: Boolean, val owner: NamedID)
}
