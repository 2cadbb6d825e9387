package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProjectVM.mkEntryScope(
    label: ProjectVM.Version,
    warmups: List<Float>,
    measurements: List<Float>,
    unit: TimeUnit,
    input: String,
    hardware: String,
) = withContext(Dispatchers.Default) {
    // The client clock stamps the entry before the request is sent.
    val now = Clock.System.now()
    // The entry goes to the selected benchmark; with none selected, none is created.
    val current = _benchmarks.value.getOrNull(_currentBenchmark.value) ?: return@withContext

    when (val res = _repo.newEntry(current.id, label.id, now, warmups, measurements, unit, input, hardware)) {
        is Either.Error -> SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> {
            // Local lists grow only while no event stream (_job) runs. A failed create only shows a
            // snackbar.
            if (_job?.isActive != true) {
                val idx = _benchmarks.value.indexOfFirst { it.id == res.value.benchmarkId }
                if (idx != -1) _benchmarks.value = _benchmarks.value.toMutableList().apply {
                    this[idx] = this[idx].add(ProjectVM.Entry.fromResponse(res.value, _labels.value, {}, {}))
                }
                _inputs.value += input
                _hardware.value += hardware
            }
        }
    }
}
