/*
 * Adapts an SSE handler into a flow collector, passing each emitted value to the handler together
 * with a replier built from the route, session and bus.
 */
package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.server.sse.ServerSSESession
import kotlinx.coroutines.flow.FlowCollector

class WrapSseCollector(
    private val handler: suspend (Any?, Any) -> Unit,
    private val api: SSERoute,
    private val session: ServerSSESession,
    private val bus: SSEBus,
): FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A new replier is built for every emitted value.
        handler(value, sseReplier(api, session, bus))
    }
}
