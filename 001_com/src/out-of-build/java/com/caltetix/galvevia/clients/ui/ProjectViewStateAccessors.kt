/*
 * Reads and writes single Compose state holders for the project screen, its side panel and its
 * dialogs, with one private function per value and direction. None of the functions owns state:
 * each receives the holder as an argument and either returns its current value or replaces it, so
 * the caller that created the holder decides how long it lives. Values given only as read-only
 * State, such as the benchmark list, monitor events and used-input sets, get a getter and no
 * setter. Every read goes through .value, so calling a getter inside a composable subscribes that
 * composable to later writes made through the matching setter.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.TimeUnit

// Small getter and setter functions that read and write Compose state values used by the
// project view, its panels and its dialogs.

private fun getProjectViewBenchmarks(
  benchmarks: State<List<ProjectVM.Benchmark>>
): List<ProjectVM.Benchmark> = benchmarks.value

/**
 * Returns the stored index as it is. Nothing here checks it against the benchmark list, so callers
 * must keep the two consistent.
 */
private fun getProjectViewCurrentBenchmark(
  currentBenchmark: State<Int>
): Int = currentBenchmark.value

/**
 * Returns whatever list the holder currently carries, and an empty list passes through unchanged.
 */
private fun getProjectViewMonitor(
  monitor: State<List<ServerMonitorEvent.ITextEvent>>
): List<ServerMonitorEvent.ITextEvent> = monitor.value

private fun getProjectViewEditing(
  editing: MutableState<Boolean>
): Boolean = editing.value

/**
 * Assigning .value notifies Compose's snapshot system, so readers of this holder recompose. The
 * setter does nothing else, such as validating or saving.
 */
private fun setProjectViewEditing(
  editing: MutableState<Boolean>,
  value: Boolean
) { editing.value = value }

private fun getProjectViewDeleting(
  deleting: MutableState<Boolean>
): Boolean = deleting.value

private fun setProjectViewDeleting(
  deleting: MutableState<Boolean>,
  value: Boolean
) { deleting.value = value }

private fun getProjectViewAddingBenchmark(
  addingBenchmark: MutableState<Boolean>
): Boolean = addingBenchmark.value

private fun setProjectViewAddingBenchmark(
  addingBenchmark: MutableState<Boolean>,
  value: Boolean
) { addingBenchmark.value = value }

/**
 * Both accessors act on one Boolean holder. Passing the same holder to each keeps reads and writes
 * in step, while passing different holders splits the toggle.
 */
private fun getMonitorDialogAutoFollow(
  autoFollow: MutableState<Boolean>
): Boolean = autoFollow.value

private fun setMonitorDialogAutoFollow(
  autoFollow: MutableState<Boolean>,
  value: Boolean
) { autoFollow.value = value }

private fun getProjectPanelIsOpen(
  isOpen: MutableState<Boolean>
): Boolean = isOpen.value

private fun setProjectPanelIsOpen(
  isOpen: MutableState<Boolean>,
  value: Boolean
) { isOpen.value = value }

/**
 * Widths are Dp values, which are density-independent. No minimum or maximum is enforced on what
 * is stored.
 */
private fun getProjectPanelLblWidth(
  lblWidth: MutableState<Dp>
): Dp = lblWidth.value

private fun setProjectPanelLblWidth(
  lblWidth: MutableState<Dp>,
  value: Dp
) { lblWidth.value = value }

private fun getProjectPanelDataWidth(
  dataWidth: MutableState<Dp>
): Dp = dataWidth.value

private fun setProjectPanelDataWidth(
  dataWidth: MutableState<Dp>,
  value: Dp
) { dataWidth.value = value }

private fun getProjectPanelBenchWidth(
  benchWidth: MutableState<Dp>
): Dp = benchWidth.value

private fun setProjectPanelBenchWidth(
  benchWidth: MutableState<Dp>,
  value: Dp
) { benchWidth.value = value }

private fun getProjectPanelAddOpen(
  addOpen: MutableState<Boolean>
): Boolean = addOpen.value

private fun setProjectPanelAddOpen(
  addOpen: MutableState<Boolean>,
  value: Boolean
) { addOpen.value = value }

private fun getProjectPanelAddingLabel(
  addingLabel: MutableState<Boolean>
): Boolean = addingLabel.value

private fun setProjectPanelAddingLabel(
  addingLabel: MutableState<Boolean>,
  value: Boolean
) { addingLabel.value = value }

private fun getProjectPanelAddingData(
  addingData: MutableState<Boolean>
): Boolean = addingData.value

private fun setProjectPanelAddingData(
  addingData: MutableState<Boolean>,
  value: Boolean
) { addingData.value = value }

/**
 * These take their own holder parameter, separate from the view-level editing accessors above. The
 * two flags stay independent unless a caller passes the same holder to both.
 */
private fun getProjectPanelEditing(
  editing: MutableState<Boolean>
): Boolean = editing.value

private fun setProjectPanelEditing(
  editing: MutableState<Boolean>,
  value: Boolean
) { editing.value = value }

private fun getProjectPanelDeleting(
  deleting: MutableState<Boolean>
): Boolean = deleting.value

private fun setProjectPanelDeleting(
  deleting: MutableState<Boolean>,
  value: Boolean
) { deleting.value = value }

/**
 * Takes read-only State, so these accessors offer no way to change the set. Any update must come
 * from whoever owns the underlying holder.
 */
private fun getProjectPanelUsedInputs(
  usedInputs: State<Set<String>>
): Set<String> = usedInputs.value

private fun getProjectPanelUsedHardware(
  usedHardware: State<Set<String>>
): Set<String> = usedHardware.value

/**
 * Holds the edited name as raw text. Empty or blank strings are stored without trimming or checks.
 */
private fun getProjectEditDialogUpdName(
  updName: MutableState<String>
): String = updName.value

private fun setProjectEditDialogUpdName(
  updName: MutableState<String>,
  value: String
) { updName.value = value }

private fun getProjectEditDialogIsPublic(
  isPublic: MutableState<Boolean>
): Boolean = isPublic.value

private fun setProjectEditDialogIsPublic(
  isPublic: MutableState<Boolean>,
  value: Boolean
) { isPublic.value = value }

private fun getAddBenchmarkDialogName(
  name: MutableState<String>
): String = name.value

private fun setAddBenchmarkDialogName(
  name: MutableState<String>,
  value: String
) { name.value = value }

private fun getEditBenchmarkDialogName(
  name: MutableState<String>
): String = name.value

private fun setEditBenchmarkDialogName(
  name: MutableState<String>,
  value: String
) { name.value = value }

private fun getAddVersionDialogName(
  name: MutableState<String>
): String = name.value

private fun setAddVersionDialogName(
  name: MutableState<String>,
  value: String
) { name.value = value }

private fun getAddVersionDialogColor(
  color: MutableState<Color>
): Color = color.value

private fun setAddVersionDialogColor(
  color: MutableState<Color>,
  value: Color
) { color.value = value }

private fun getAddVersionDialogMeta(
  meta: MutableState<String>
): String = meta.value

private fun setAddVersionDialogMeta(
  meta: MutableState<String>,
  value: String
) { meta.value = value }

private fun getAddEntryDialogInputFocused(
  inputFocused: MutableState<Boolean>
): Boolean = inputFocused.value

private fun setAddEntryDialogInputFocused(
  inputFocused: MutableState<Boolean>,
  value: Boolean
) { inputFocused.value = value }

private fun getAddEntryDialogHardwareFocused(
  hardwareFocused: MutableState<Boolean>
): Boolean = hardwareFocused.value

private fun setAddEntryDialogHardwareFocused(
  hardwareFocused: MutableState<Boolean>,
  value: Boolean
) { hardwareFocused.value = value }

private fun getAddEntryDialogDropDownOpen(
  dropDownOpen: MutableState<Boolean>
): Boolean = dropDownOpen.value

private fun setAddEntryDialogDropDownOpen(
  dropDownOpen: MutableState<Boolean>,
  value: Boolean
) { dropDownOpen.value = value }

/**
 * The holder is nullable, so the getter may return null and the setter accepts null. Callers must
 * handle the case where no version is set.
 */
private fun getAddEntryDialogLabel(
  label: MutableState<ProjectVM.Version?>
): ProjectVM.Version? = label.value

private fun setAddEntryDialogLabel(
  label: MutableState<ProjectVM.Version?>,
  value: ProjectVM.Version?
) { label.value = value }

/**
 * Warmup and measurement counts are kept as String, so text typed into a field is stored verbatim.
 * Parsing it into a number, and rejecting non-numeric input, happens outside these accessors.
 */
private fun getAddEntryDialogWarmups(
  warmups: MutableState<String>
): String = warmups.value

private fun setAddEntryDialogWarmups(
  warmups: MutableState<String>,
  value: String
) { warmups.value = value }

private fun getAddEntryDialogMeasurements(
  measurements: MutableState<String>
): String = measurements.value

private fun setAddEntryDialogMeasurements(
  measurements: MutableState<String>,
  value: String
) { measurements.value = value }

/**
 * Stores the TimeUnit value directly. Changing the unit does not convert the warmup or measurement
 * text already held.
 */
private fun getAddEntryDialogUnit(
  unit: MutableState<TimeUnit>
): TimeUnit = unit.value

private fun setAddEntryDialogUnit(
  unit: MutableState<TimeUnit>,
  value: TimeUnit
) { unit.value = value }

private fun getAddEntryDialogInput(
  input: MutableState<String>
): String = input.value

private fun setAddEntryDialogInput(
  input: MutableState<String>,
  value: String
) { input.value = value }

private fun getAddEntryDialogHardware(
  hardware: MutableState<String>
): String = hardware.value

private fun setAddEntryDialogHardware(
  hardware: MutableState<String>,
  value: String
) { hardware.value = value }

/**
 * This holder is separate from the panel's adding-label holder. The dialog flag and the panel flag
 * match only if a caller passes the same holder to both.
 */
private fun getAddEntryDialogAddingLabel(
  addingLabel: MutableState<Boolean>
): Boolean = addingLabel.value

private fun setAddEntryDialogAddingLabel(
  addingLabel: MutableState<Boolean>,
  value: Boolean
) { addingLabel.value = value }
