/*
 * Feeds each value of an untyped flow to the handler, handing it a send callback tied to this
 * route, session and bus.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.server.sse.ServerSSESession
import kotlinx.coroutines.flow.FlowCollector

internal class SseStreamCollector<T : Any>(
    private val handler: suspend (Any?, suspend (T) -> Unit) -> Unit,
    private val api: SSERoute<*, T>,
    private val session: ServerSSESession,
    private val bus: SSEBus<T>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A new sender is built for each value.
        handler(value, SseEventSender(api, session, bus)::send)
    }
}
