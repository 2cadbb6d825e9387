/*
 * Connects a caller to the monitor bus for an id. The bus is looked up through Buses.monitorBus,
 * and its connect backlog is pushed out through the supplied sender before the bus is returned.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.server.db.User
import kotlin.uuid.Uuid
import kotlinx.serialization.KSerializer

internal class MonitorBusSetup: suspend (User, Uuid, suspend (KSerializer<ServerMonitorEvent>, ServerMonitorEvent) -> Unit) -> SSEBus<ServerMonitorEvent> {
    override suspend fun invoke(user: User, id: Uuid, sender: suspend (KSerializer<ServerMonitorEvent>, ServerMonitorEvent) -> Unit): SSEBus<ServerMonitorEvent> {
        val bus = Buses.monitorBus(id)
        val backlog = bus.onConnect()
        // The backlog uses the bus's own serializer and goes out before the return, so the caller
        // receives it first.
        sender(bus.bus.serializer, backlog)
        return bus.bus
    }
}
