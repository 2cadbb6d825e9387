/*
 * Serves one server-sent-event stream for a typed route by parsing its parameters, building an
 * intermediate value, preparing a bus from it and collecting the bus's event flow into the
 * session. Each stage's result is the next stage's receiver or argument, so the order is fixed.
 * Parameter and route errors close the stream, while cancellation runs the onCancel hook and is
 * then rethrown.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.ProjectEvent
import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.handlers.RouteError
import com.caltetix.galvevia.server.handlers.WrapSseHeartbeat
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow

/**
 * The stages run once per connection in the order extra, prepare and extract, and onCancel runs
 * only when collection is cancelled; handler is only handed to the collector.
 */
class SseAdminRoute<In: Any, Inter: Any, Out: Any>(
    private val api: SSERoute<In, Out>,
    private val extra: suspend (ApplicationCall, In) -> Inter,
    private val prepare: suspend Inter.(params: In, callback: SSEAdminCallbacks) -> SSEBus<Out>,
    private val extract: suspend SSEBus<Out>.(extra: Inter, params: In) -> SharedFlow<ProjectEvent>,
    private val onCancel: suspend SSEBus<Out>.(extra: Inter, params: In, cause: CancellationException) -> Unit,
    private val handler: ProjectEventHandler<Inter>
) {
    suspend fun handle(session: ServerSSESession) {
        try {
            session.heartbeat(WrapSseHeartbeat)
            // Null params close the stream before any state or bus exists.
            val params = api.extractParams(session.call.parameters)
                ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)

            val inter = extra(session.call, params)
            val bus = inter.prepare(params, sseAdminCallback(session))
            val stream = bus.extract(inter, params)
            try {
                // Collecting a SharedFlow never returns normally, so this call ends only through
                // an exception such as cancellation.
                stream.collect(sseAdminCollector(handler, api, session, bus))
            } catch (e: CancellationException) {
                // Cleanup gets the same inter and params that built the bus, and rethrowing keeps
                // the cancellation going instead of letting handle return normally.
                bus.onCancel(inter, params, e)
                throw e
            }
        } catch (e: BadRequestException) {
            // The stream has started, so both error kinds close it.
            session.close()
        } catch (e: RouteError) {
            session.close()
        }
    }
}
