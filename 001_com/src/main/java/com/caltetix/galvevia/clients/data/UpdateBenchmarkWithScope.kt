/*
 * Renames a benchmark through the repository on the Default dispatcher, then copies the new name
 * into the local benchmark list, or shows the error message in a snack.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProjectVM.updateBenchmarkWithScope(id: Uuid, name: String?) = withContext(Dispatchers.Default) {
    val old = _benchmarks.value.find { it.id == id } ?: return@withContext

    when (val res = _repo.updateBenchmark(id, name)) {
        is Either.Error -> SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> {
            // While _job is active, a successful update leaves the local list untouched.
            if (_job?.isActive == true) { return@withContext }
            val cur = _benchmarks.value
            val idx = cur.indexOfFirst { it.id == id }
            // The index is looked up again on the current list, and a null name keeps the earlier
            // name.
            _benchmarks.value = if (idx == -1) cur else cur.toMutableList().apply { this[idx] = this[idx].copy(name = name ?: old.name) }
        }
    }
}
