package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProjectVM.deleteBenchmarkScope(id: Uuid) {
    withContext(Dispatchers.Default) {
        when(val res = _repo.deleteBenchmark(id)) {
            is Either.Error -> SnackProvider.get().send(res.errorData.msg)
            is Either.Value -> {
                // The local list changes only while no event stream (_job) runs.
                if(_job?.isActive != true) {
                    // Keep the selected index pointing at the same benchmark after removal
                    val idx = _benchmarks.value.indexOfFirst { it.id == id }
                    if (idx == _currentBenchmark.value)
                        _currentBenchmark.value = 0
                    else if (idx in 0..<_currentBenchmark.value)
                        // E.g. removing index 1 while 3 is selected moves selection to 2.
                        _currentBenchmark.value -= 1
                    // Filtered last, because idx refers to positions in the old list.
                    _benchmarks.value = _benchmarks.value.filter { it.id != id }
                }
            }
        }
    }
}
