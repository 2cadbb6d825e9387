/*
 * Serializable request listing conversions, each naming a new project, whether it is public, and
 * the UUIDs of old projects to use as benchmarks.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.Uuid

import kotlinx.serialization.Serializable

@Serializable
data class Migrate0To1Request(
    val conversions: List<MigrateProject>
) {
    @Serializable
    data class MigrateProject(
        val newProjectName: String,
        val isPublic: Boolean,
        val oldProjectsAsBenchmarks: List<Uuid>
    )
}
