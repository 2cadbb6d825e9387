/*
 * Stores a new entry, stamped with the current time, for the selected benchmark in the repository.
 * Repository errors go to the snackbar. On success, and only while the event stream job is
 * inactive, the entry is converted and added to its benchmark in _benchmarks.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Clock

suspend fun ProjectVM.mkEntryWithScopeBody(
	version: ProjectVM.Version,
	warmups: List<Float>,
	measurements: List<Float>,
	unit: TimeUnit,
	input: String,
	hardware: String,
) {
	// An out-of-range selection, such as index 0 on an empty list, returns before any repository
	// call.
	val current = _benchmarks.value.getOrNull(_currentBenchmark.value) ?: return

	when(val new = _repo.newEntry(
		current.id,
		version.id,
		Clock.System.now(),
		warmups,
		measurements,
		unit,
		input,
		hardware
	)) {
		is Either.Error -> SnackProvider.get().send(new.errorData.msg)
		is Either.Value -> {
			val entry = new.value
			// While the event stream (_job) runs, the stored entry is not mirrored into local state.
			if(_job?.isActive == true)
				return

			val list = _benchmarks.value
			val idx = list.indexOfFirst { it.id == entry.benchmarkId }
			// Benchmark not found: nothing to update.
			if(idx == -1)
				return

			val res = list.toMutableList()
			val bench = res[idx]
			// A version id missing from _labels maps to ProjectVM.Version.invalid.
			val converted = ProjectVM.Entry(
				entry.id,
				_labels.value[entry.versionId] ?: ProjectVM.Version.invalid,
				entry.timestamp,
				entry.warmups,
				entry.measurements,
				entry.unit,
				entry.input,
				entry.hardware,
			).apply {
				_inputs.value += this.input
				_hardware.value += this.hardware
			}
			res[idx] = bench.add(converted)
			_benchmarks.value = res
		}
	}
}
