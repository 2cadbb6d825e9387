/*
 * Serializable closed set of events for project summaries being created, changed or deleted, where
 * a deletion carries only the id.
 */
package com.caltetix.galvevia.common

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

/**
 * Opting in is required because Deleted uses the experimental Uuid type.
 */
@OptIn(ExperimentalUuidApi::class)
@Serializable
sealed class HomeEvent {
    @Serializable
    data class Created(val summary: HomeResponse.ProjectSummary) : HomeEvent()

    @Serializable
    data class Changed(val summary: HomeResponse.ProjectSummary) : HomeEvent()

    @Serializable
    data class Deleted(val id: Uuid) : HomeEvent()
}
