/*
 * Opens the home SSE connection with handleHomeEither as the callback, and shows only a failed
 * connect as a snackbar.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun HomeVM.connectSseAndHandle() {
    val result = _sseRepo.connectHome { handleHomeEither(it) }
    // A success needs no follow-up here, since data reaches the view model through the callback.
    when (result) {
        is Either.Error -> { SnackProvider.get().send(result.errorData.msg) }
        is Either.Value -> {}
    }
}
