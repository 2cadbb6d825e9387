/*
 * Defines the closed set of serializable project change events: additions and changes carry full
 * response or summary objects, while deletions carry only identifiers.
 */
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
    data class NewBenchmark(val benchmark: BenchmarkResponse): ProjectEvent()

    @Serializable
    data class BenchmarkChanged(val benchmark: BenchmarkSummary): ProjectEvent()

    @Serializable
    data class BenchmarkDeleted(val id: Uuid): ProjectEvent()

    @Serializable
    data class NewEntry(val entry: EntryResponse): ProjectEvent()

    /**
     * Unlike the other deletion events, this one carries a benchmark id as well as the entry id.
     */
    @Serializable
    data class EntryDeleted(val id: Uuid, val benchmarkId: Uuid): ProjectEvent()

    @Serializable
    data class Updated(val changes: HomeResponse.ProjectSummary): ProjectEvent()

    /**
     * A singleton event carrying no data, unlike every other variant.
     */
    @Serializable
    object Deleted: ProjectEvent()
}
