/*
 * Sends a Cleared event, with no other payload, to all subscribers of the inner bus wrapped by the
 * given monitor bus.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.SSEBus

internal suspend fun notifyMonitorDeleted(monitorBus: SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>) {
    val bus = monitorBus.bus
    bus.sendAll(ServerMonitorEvent.Cleared)
}
