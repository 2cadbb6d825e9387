package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.ErrorResponse
import com.caltetix.galvevia.common.ServerMonitorEvent

/**
 * Translate a single [ServerMonitorEvent] into the client-side [_monitorMessages]
 * stream: backlog payloads replace the stream, cleared resets it, any of the three
 * message-bearing variants appends to it.
 * Errors are surfaced via [SnackProvider].
 */
internal fun ProjectVM.handleMonitorEvent(ev: Either<ErrorResponse, ServerMonitorEvent>) {
    when (ev) {
      is Either.Error -> SnackProvider.get().send(ev.errorData.msg)
      is Either.Value ->
          when (val event = ev.value) {
            is ServerMonitorEvent.Backlog ->
                _monitorMessages.value = buildList {
                  // A null start or end is skipped, so the list holds start, then backlog
                  // messages, then end, in that order.
                  event.start?.let(::add)
                  addAll(event.messages)
                  event.end?.let(::add)
                }
            // Cleared stores an empty list, not null; the append branches below treat a null
            // stream as empty too.
            ServerMonitorEvent.Cleared -> _monitorMessages.value = emptyList()
            is ServerMonitorEvent.ApplicationEnd ->
                _monitorMessages.value = (_monitorMessages.value ?: emptyList()) + event
            is ServerMonitorEvent.ApplicationStart ->
                _monitorMessages.value = (_monitorMessages.value ?: emptyList()) + event
            is ServerMonitorEvent.Message ->
                _monitorMessages.value = (_monitorMessages.value ?: emptyList()) + event
          }
    }
}
