/*
 * Loads the project from _repo and copies its fields into the view model's state values, or shows
 * the error message in a snackbar.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.clients.SnackProvider
import com.caltetix.galvevia.common.Either

internal suspend fun ProjectVM.refreshBody() {
  val either = _repo.get()
  when (either) {
    is Either.Error -> SnackProvider.get().send(either.errorData.msg)
    is Either.Value -> {
      val project = either.value
      _name.value = project.name
      _owner.value = project.owner.name
      _public.value = project.isPublic
      _editable.value = project.isEditable
      // This must run before _entries is built, which reads _labels.value; if ids repeat, the last
      // label wins.
      _labels.value = project.usedLabels.associate { l -> l.id to ProjectVM.Version.fromResponse(l) }

      // Collecting into sets drops duplicate inputs and hardware.
      val localInputs = project.entries.mapTo(mutableSetOf()) { e -> e.input }
      val localHardware = project.entries.mapTo(mutableSetOf()) { e -> e.hardware }
      _entries.value = project.entries.map { e ->
        ProjectVM.Entry.fromResponse(e, _labels.value)
      }
      _inputs.value = localInputs
      _hardware.value = localHardware
    }
  }
}
