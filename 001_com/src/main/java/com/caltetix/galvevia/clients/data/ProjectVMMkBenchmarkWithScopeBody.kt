package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

suspend fun ProjectVM.mkBenchmarkWithScopeBody(
	name: String,
) {
	when(val new = _repo.newBenchmark(name)) {
		is Either.Error -> SnackProvider.get().send(new.errorData.msg)
		is Either.Value -> {
			val bench = new.value
			// While the event stream (_job) runs, the benchmark is created in the repository but local lists stay
			// untouched.
			if(_job?.isActive == true)
				return

			val list = _benchmarks.value
			val converted = ProjectVM.Benchmark(bench.id, bench.name, bench.entries.map {
				ProjectVM.Entry(
					it.id,
					_labels.value[it.versionId] ?: ProjectVM.Version.invalid,
					it.timestamp,
					it.warmups,
					it.measurements,
					it.unit,
					it.input,
					it.hardware
				).apply {
					_inputs.value += this.input
					_hardware.value += this.hardware
				}
			})
			// Sorted insert by name; an existing benchmark with the same name leaves the list unchanged
			val idx = list.binarySearch { compareValues(it.name, converted.name) }
			// binarySearch returns -(insertion point) - 1 when absent, so -3 means insert at 2.
			val updated = if(idx < 0) {
				list.toMutableList().apply {
					add(-idx - 1, converted)
				}.toList()
			} else
				list

			// Inserting at or before the selected index shifts it, so insert at 1 with current 3
			// gives 4, and insert at 3 with current 3 gives 4 as well.
			if(idx < 0) {
				val current = _currentBenchmark.value
				if(-idx - 1 <= current && current < list.size)
					_currentBenchmark.value = current + 1
			}

			_benchmarks.value = updated
		}
	}
}
