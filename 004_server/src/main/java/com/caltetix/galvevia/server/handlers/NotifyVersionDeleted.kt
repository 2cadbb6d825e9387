package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Version
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
suspend fun notifyVersionDeleted(ver: Version, versionId: Uuid) {
    // The bus is keyed by the version's project; versionId is only the event payload.
    Buses.projectBus(ver.projectId.value).apply {
        sendAll(ProjectEvent.VersionDeleted(versionId))
    }
}
