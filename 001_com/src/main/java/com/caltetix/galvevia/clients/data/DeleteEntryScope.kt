package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cached entries drop the deleted id only while no event stream (_job) runs. A failed delete only shows a
 * snackbar.
 */
internal suspend fun ProjectVM.deleteEntryScope(id: Uuid) = withContext(Dispatchers.Default) {
    when (val res = _repo.deleteEntry(id)) {
        is Either.Error -> SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> {
            if (_job?.isActive != true) {
                _benchmarks.value = _benchmarks.value.map { it.remove(id) }
            }
        }
    }
}
