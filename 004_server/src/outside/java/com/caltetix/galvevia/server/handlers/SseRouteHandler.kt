package com.caltetix.galvevia.server.handlers

import com.caltetix.galvevia.common.SSERoute
import com.caltetix.galvevia.server.SSEBus
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.sse.ServerSSESession
import io.ktor.server.sse.heartbeat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.SharedFlow

internal class SseRouteHandler<Base : Any, Extra : Any, Ev : Any>(
    private val api: SSERoute<Base, Ev>,
    private val extra: suspend (ApplicationCall, Base) -> Extra,
    private val prepare: suspend (Extra, Base, SseSessionBlock<Base, Ev>) -> SSEBus<Ev>,
    private val extract: suspend (SSEBus<Ev>, Extra, Base) -> SharedFlow<*>,
    private val onCancel: suspend (SSEBus<Ev>, Extra, Base, CancellationException) -> Unit,
    private val handler: suspend (Any?, suspend (Ev) -> Unit) -> Unit,
) {
    suspend fun handle(session: ServerSSESession) {
        try {
            // The heartbeat starts before the parameters are checked, so it also runs for sessions
            // that are closed on an error.
            session.heartbeat(SseHeartbeat)
            // If the parameters can't be extracted, the stream, already started, is closed rather
            // than kept open.
            val params = api.extractParams(session.call.parameters)
                ?: throw RouteError("Missing or malformed parameters for SSE ${api.pattern}", HttpStatusCode.BadRequest)

            // This is computed once per session and shared by prepare, extract and onCancel.
            val inter = extra(session.call, params)

            // set up the event bus for this session
            val bus = prepare(inter, params, SseSessionBlock<_, Ev>(session))

            // get the event flow from the bus
            val stream = extract(bus, inter, params)

            // apply handler to each event
            try {
                stream.collect(SseStreamCollector(handler, api, session, bus))
            } catch (e: CancellationException) {
                // Cancellation here covers the client disconnecting; onCancel lets the bus release
                // this session.
                onCancel(bus, inter, params, e)
                // The exception is rethrown so that coroutine cancellation still propagates.
                throw e
            }
        } catch (e: BadRequestException) {
            session.close()
        } catch (e: RouteError) {
            // The started stream can take no HTTP status or JSON error body, so it is closed.
            session.close()
        }
    }
}
