package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.clients.data.ProjectVM.Benchmark
import com.caltetix.galvevia.clients.data.ProjectVM.Entry
import com.caltetix.galvevia.clients.data.ProjectVM.Version
import com.caltetix.galvevia.common.Either

/**
 * Re-fetch the project from [ProjectVM._repo] and reset the view-model state to mirror it.
 * Errors are surfaced via [SnackProvider] and the existing state is left untouched. On
 * success the entry list is regenerated from the response - each `EntryResponse`
 * is resolved against the freshly-mapped label dictionary, and the input / hardware
 * sets are derived alongside.
 */
internal suspend fun ProjectVM.refreshProject() {
    when (val either = _repo.get()) {
      is Either.Error -> SnackProvider.get().send(either.errorData.msg)
      is Either.Value -> {
        val project = either.value
        _name.value = project.name
        _owner.value = project.owner.name
        _public.value = project.isPublic
        _editable.value = project.isEditable
        // Must be set before the entry mapping below, which resolves each versionId through
        // _labels.value; an unknown id becomes Version.invalid.
        _labels.value = project.versions.associate { l -> l.id to Version.fromResponse(l) }
        // Filled while mapping entries; as sets, repeated input or hardware names appear only
        // once.
        val localInputs = mutableSetOf<String>()
        val localHardware = mutableSetOf<String>()
        _benchmarks.value =
            project.benchmarks.map { b ->
              Benchmark(
                  b.id,
                  b.name,
                  b.entries.map { er ->
                    Entry(
                            er.id,
                            _labels.value[er.versionId] ?: Version.invalid,
                            er.timestamp,
                            er.warmups,
                            er.measurements,
                            er.unit,
                            er.input,
                            er.hardware,
                        )
                        .also {
                          localInputs += it.input
                          localHardware += it.hardware
                        }
                  },
              )
            }
        // Assigned only after every entry is mapped; with no benchmarks or entries both become
        // empty sets.
        _inputs.value = localInputs
        _hardware.value = localHardware
      }
    }
}
