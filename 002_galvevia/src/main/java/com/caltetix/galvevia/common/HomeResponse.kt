/*
 * Serializable payload carrying the signed-in user's name, admin flag and project limit, their own
 * and public project summaries, and any data migrations still pending.
 */
package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable
import kotlin.uuid.Uuid

@Serializable
data class HomeResponse(
    val username: String,
    val isAdmin: Boolean,

    val projectLimit: Int,
    val ownProjects: List<ProjectSummary>,
    val publicProjects: List<ProjectSummary>,
    val neededMigrations: List<NeededMigration>
) {
    /**
     * Being sealed and serializable, subtypes are encoded polymorphically with a type
     * discriminator, so new migration steps add subclasses here.
     */
    @Serializable
    sealed class NeededMigration {
        @Serializable
        data class Migrate0To1(
            val projects: List<OldProject>
        ) : NeededMigration() {
            @Serializable
            data class OldProject(
                val id: Uuid,
                val name: String,
                val versions: List<VersionResponse>
            )
        }
    }

    /**
     * Used for both own and public lists; owner identifies who holds the project.
     */
    @Serializable
    data class ProjectSummary(
        val id: Uuid,
        val name: String,
        val isPublic: Boolean,
        val owner: NamedID,
    )
}
