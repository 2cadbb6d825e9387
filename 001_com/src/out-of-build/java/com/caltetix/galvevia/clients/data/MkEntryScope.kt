package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProjectVM.mkEntryScope(
    label: ProjectVM.Version,
    warmups: List<UInt>,
    measurements: List<UInt>,
    unit: TimeUnit,
    input: String,
    hardware: String,
) = withContext(Dispatchers.Default) {
    // The client clock stamps the entry before the request is sent.
    val now = Clock.System.now()

    when (val res = _repo.newEntry(label.id, now, warmups, measurements, unit, input, hardware)) {
        is Either.Error -> SnackProvider.get().send(res.errorData.msg)
        is Either.Value -> {
            // Local lists grow only while _job is null. A failed create only shows a snackbar.
            if (_job == null) {
                _entries.value += ProjectVM.Entry.fromResponse(res.value, _labels.value)
                _inputs.value += input
                _hardware.value += hardware
            }
        }
    }
}
