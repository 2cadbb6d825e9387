/*
 * Broadcasts a newly created entry to every subscriber of its project's bus, whether or not the
 * project is public.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.EntryResponse
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.server.Buses
import com.caltetix.galvevia.server.db.Project

internal suspend fun notifyEntryCreated(proj: Project, response: EntryResponse) {
    val bus = Buses.projectBus(proj.id.value)
    bus.sendAll(ProjectEvent.NewEntry(response))
}
