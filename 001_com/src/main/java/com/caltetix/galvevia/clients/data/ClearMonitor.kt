/*
 * Deletes the project's monitor logs through the repository off the caller's thread, showing the
 * error message as a snack on failure.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProjectVM.clearMonitorScope() {
    withContext(Dispatchers.Default) {
        // Success needs no further step here.
        when(val res = _repo.deleteMonitorLogs()) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> {}
        }
    }
}
