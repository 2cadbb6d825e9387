/*
 * Delivers server-sent events to per-user shared flows keyed by Uuid, plus one flow for clients
 * without a user. Each user entry pairs a subscriber count with its flow. Register raises the
 * count, disconnect lowers it and removes the entry at zero, and the force methods emit a
 * Cancellation error before dropping entries. MonitorSSEBus records start, events and end in a
 * backlog before broadcasting each one, so onConnect can give a late client the run so far.
 */
package com.caltetix.galvevia.server

import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.error
import com.caltetix.galvevia.common.value
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KType
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.KSerializer

@OptIn(ExperimentalUuidApi::class)
class SSEBus<T: Any>(private val _containedType: KType, val serializer: KSerializer<T>) {
    /**
     * This flow has no buffer, so sendUnAuth suspends until every current collector takes the
     * item, and an item sent while nothing collects is lost.
     */
    private val _unAuthFlow = MutableSharedFlow<T>()
    // per user: (reference count, flow)
    private val _flows = ConcurrentHashMap<Uuid, Pair<Int, MutableSharedFlow<Either<Cancellation, T>>>>()

    fun register(user: Uuid): SharedFlow<Either<Cancellation, T>> {
        // An existing user keeps its flow and counts one more subscriber. A new flow buffers 64
        // events before emit suspends.
        return _flows.compute(user) { _, data -> data?.let { it.first + 1 to it.second } ?: (1 to MutableSharedFlow(extraBufferCapacity = 64)) }!!.second
    }

    object Cancellation

    fun unRegistered(): SharedFlow<T> = _unAuthFlow

    /**
     * Events for a user with no entry are dropped, and emit suspends once that user's buffer is
     * full.
     */
    suspend fun send(user: Uuid, data: T) {
        _flows[user]?.second?.emit(value(data))
    }

    suspend fun sendAll(data: T) {
        _flows.forEach { (_, flow) -> flow.second.emit(value(data)) }
    }

    suspend fun sendUnAuth(data: T) {
        _unAuthFlow.emit(data)
    }

    /**
     * Example: a count of 2 becomes 1 and the flow stays. A count of 1 becomes 0, and the null
     * result makes compute remove the entry.
     */
    fun disconnect(user: Uuid) {
        _flows.compute(user) { _, data ->
            when (data) {
                null -> null
                else -> {
                    val newRef = data.first - 1
                    if (newRef == 0) null else newRef to data.second
                }
            }
        }
    }

    suspend fun forceDisconnect(user: Uuid) {
        _flows[user]?.second?.emit(error(Cancellation))
        _flows.remove(user)
    }

    /**
     * Takes every other entry and removes it inside the lock, then emits the cancellations
     * afterwards, because emit suspends and cannot run inside a synchronized block.
     */
    suspend fun forceDisconnectExcept(user: Uuid) {
        val list = synchronized(_flows) {
            val mapped = _flows.values.filter { it != _flows[user] }
            _flows.keys.retainAll(setOf(user))
            mapped
        }
        list.forEach { it.second.emit(error(Cancellation)) }
    }

    class MonitorSSEBus<
            TSuper: Any,
            TStart: TSuper,
            TEvent: TSuper,
            TEnd: TSuper,
            TBacklog: TSuper
    >(
        val bus: SSEBus<TSuper>,
        val backlog: MutableBackLog<TStart, TEvent, TEnd> = MutableBackLog(),
        val mkBacklog: (TStart?, List<TEvent>, TEnd?) -> TBacklog
    ) {
        val start: TStart? get() = backlog.start
        val events get() = backlog.events
        val end: TEnd? get() = backlog.end

        // Records the start in the backlog before broadcasting it, so a client that calls
        // onConnect in between still sees this start.
        suspend fun start(start: TStart) {
            backlog.registerStart(start)
            bus.sendAll(start)
        }

        suspend fun event(event: TEvent) {
            backlog.onEvent(event)
            bus.sendAll(event)
        }

        suspend fun end(end: TEnd) {
            backlog.registerEnd(end)
            bus.sendAll(end)
        }

        suspend fun onConnect() =
            mkBacklog(start, events, end)

        val isRunning get() = backlog.isRunning
    }
}
