/*
 * Broadcasts a new version to all subscribers of the project bus looked up by the request's
 * benchmarkId.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.VersionRequest
import com.caltetix.galvevia.common.VersionResponse
import com.caltetix.galvevia.server.Buses

internal suspend fun notifyVersionCreated(req: VersionRequest, res: VersionResponse) {
    val bus = Buses.projectBus(req.benchmarkId)
    bus.sendAll(ProjectEvent.NewVersion(res))
}
