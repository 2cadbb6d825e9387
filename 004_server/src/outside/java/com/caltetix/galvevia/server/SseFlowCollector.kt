/*
 * Adapts a flow to an SSE session: each collected value goes to a handler, which may send any
 * number of events.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.SSERoute

import io.ktor.server.sse.ServerSSESession

import kotlinx.coroutines.flow.FlowCollector

class SseFlowCollector<in T: Any>(private val handler: suspend (T, suspend (Any?) -> Unit) -> Unit, private val api: SSERoute<*>, private val session: ServerSSESession, private val bus: SSEBus): FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each event handed to this callback is serialized with the bus serializer and sent via
        // sendEvent.
        handler(value) { ev -> session.sendEvent(api, bus, ev) }
    }
}
