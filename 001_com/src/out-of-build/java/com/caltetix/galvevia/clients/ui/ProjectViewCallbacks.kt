/*
 * Private helpers for a project screen that pass user edits to ProjectVM and update Compose state.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.nonEq
import com.caltetix.galvevia.common.TimeUnit
import kotlin.time.Duration

private fun submitNewEntry(
    vm: ProjectVM,
    addOpen: MutableState<Boolean>,
    label: ProjectVM.Version,
    warmups: List<Duration>,
    measurements: List<Duration>,
    unit: TimeUnit,
    input: String,
    hardware: String,
) {
    vm.mkEntry(label, warmups, measurements, unit, input, hardware)
    // Set only after mkEntry returns, so if it throws the add dialog stays open.
    addOpen.value = false
}

private fun renameBenchmark(vm: ProjectVM, currentBenchmark: ProjectVM.Benchmark, it: String) {
    vm.updateBenchmark(currentBenchmark.id, it)
}

private fun onEditNameChanged(updName: MutableState<String>, name: String) { updName.value = name }
private fun onEditPublicChanged(isPublic: MutableState<Boolean>, value: Boolean) { isPublic.value = value }
private fun onEditSave(
    onSave: (String?, Boolean?) -> Unit,
    name: String,
    publicFlag: Boolean,
    updName: MutableState<String>,
    isPublic: MutableState<Boolean>,
) {
    // The name is trimmed before comparison, so an edit of "Alpha " against the saved "Alpha"
    // gives nonEq("Alpha", "Alpha").
    onSave(nonEq(updName.value.trim(), name), nonEq(isPublic.value, publicFlag))
}
