package com.caltetix.galvevia.common

import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

@Serializable
sealed class ProjectEvent {
    @Serializable
    data class NewVersion(val label: VersionResponse): ProjectEvent()
    @Serializable
    data class VersionChanged(val label: VersionResponse): ProjectEvent()
    @Serializable
    data class VersionDeleted(val id: Uuid): ProjectEvent()

    @Serializable
    data class NewEntry(val entry: EntryResponse): ProjectEvent()
    @Serializable
    data class EntryDeleted(val id: Uuid): ProjectEvent()

    @Serializable
    object Deleted: ProjectEvent()
    @Serializable
    data class Updated(val changes: HomeResponse.ProjectSummary): ProjectEvent()
}
