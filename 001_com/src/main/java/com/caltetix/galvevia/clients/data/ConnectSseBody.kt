package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

/** Connects to the project's event stream; only errors are reported. */
internal suspend fun ProjectVM.connectSseBody() {
  // On success nothing happens here; updates arrive through handleProjectEvent.
  val either = _sseRepo.connectProject(_id) { EventResultHandler(this).handle(it) }
  when (either) {
    is Either.Error -> SnackProvider.get().send(either.errorData.msg)
    is Either.Value -> {
    }
  }
}
