/*
 * Pushes a changed version's id, label, color and meta to every listener on its project's bus.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.VersionResponse
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Version
import kotlin.uuid.ExperimentalUuidApi

@OptIn(ExperimentalUuidApi::class)
suspend fun notifyVersionUpdated(ver: Version) {
    Buses.projectBus(ver.projectId.value).apply {
        sendAll(ProjectEvent.VersionChanged(VersionResponse(ver.id.value, ver.label, ver.color, ver.meta)))
    }
}
