/*
 * Holds the server-sent-event buses as process-wide state: one shared home bus, one admin bus, and
 * a project bus and a monitor bus per Uuid, each created on first request. allBuses gathers every
 * bus held at that moment, unwrapping each monitor bus to its inner SSEBus.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.AdminEvent
import com.caltetix.galvevia.common.HomeEvent
import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.ServerMonitorEvent
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.typeOf
import kotlin.uuid.Uuid

object Buses {
    /**
     * ConcurrentHashMap lets concurrent requests look up or create buses. These private maps have
     * no removal, so entries stay for the life of the process.
     */
    private val _projectBuses = ConcurrentHashMap<Uuid, SSEBus<ProjectEvent>>()
    private val _monitorBuses = ConcurrentHashMap<Uuid, SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>>()

    val homeBus = SSEBus<HomeEvent>(typeOf<HomeEvent>(), HomeEvent.serializer())
    val adminBus = SSEBus<AdminEvent>(typeOf<AdminEvent>(), AdminEvent.serializer())

    /**
     * computeIfAbsent creates at most one bus per id, so callers asking for the same id share one
     * instance.
     */
    fun projectBus(id: Uuid) = _projectBuses.computeIfAbsent(id) { SSEBus(typeOf<ProjectEvent>(), ProjectEvent.serializer()) }
    fun monitorBus(id: Uuid) = _monitorBuses.computeIfAbsent(id) {
        @Suppress("RemoveExplicitTypeArguments")
        SSEBus.MonitorSSEBus<ServerMonitorEvent, ServerMonitorEvent.ApplicationStart, ServerMonitorEvent.Message, ServerMonitorEvent.ApplicationEnd, ServerMonitorEvent.Backlog>(
            SSEBus<ServerMonitorEvent>(typeOf<ServerMonitorEvent>(), ServerMonitorEvent.serializer()),
            mkBacklog = { start, msg, end ->
                ServerMonitorEvent.Backlog(
                    start,
                msg,
                end
                )
            },
        )
    }

    fun allBuses(): List<SSEBus<*>> {
        // The capacity counts both maps plus the two fixed buses. The list is a snapshot, so buses
        // created later are not in it.
        val res = ArrayList<SSEBus<*>>(_projectBuses.size + _monitorBuses.size + 2)
        res.addAll(_projectBuses.values)
        res.addAll(_monitorBuses.values.map { it.bus })
        res.add(homeBus)
        res.add(adminBus)

        return res
    }
}
