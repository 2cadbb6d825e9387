package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun ProjectVM.refreshBody() {
  val either = _repo.get()
  when (either) {
    is Either.Error -> SnackProvider.get().send(either.errorData.msg)
    is Either.Value -> {
      val it = either.value
      _name.value = it.name
      _owner.value = it.owner.name
      _public.value = it.isPublic
      _editable.value = it.isEditable
      // If two labels share an id, the later one wins.
      _labels.value = it.usedLabels.associate { l -> l.id to ProjectVM.Version.fromResponse(l) }

      // Sets collapse entries that share an input or hardware.
      val localInputs = it.entries.mapTo(mutableSetOf()) { e -> e.input }
      val localHardware = it.entries.mapTo(mutableSetOf()) { e -> e.hardware }
      // This must follow the _labels assignment, since each entry is built from _labels.value.
      _entries.value = it.entries.map { e ->
        ProjectVM.Entry.fromResponse(e, _labels.value)
      }
      _inputs.value = localInputs
      _hardware.value = localHardware
    }
  }
}
