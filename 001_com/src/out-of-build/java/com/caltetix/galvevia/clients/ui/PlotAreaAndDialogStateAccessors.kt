/*
 * Wraps individual Compose state holders of the add-entry dialog, the version-edit dialog and the
 * project plot area in named getter and setter functions. Each getter returns the holder's current
 * value and each setter replaces it, so callers pass the holder in rather than touching .value
 * themselves; nothing is cached here. Because these are Compose state holders, reading through a
 * getter during composition subscribes that composable, and a write through a setter schedules its
 * recomposition. Holders typed as read-only State get only a getter. A CreationExtras extension at
 * the end builds a ProjectVM from a project id and a forceBack callback.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.CreationExtras
import com.caltetix.galvevia.clients.Tuple4
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.Either
import com.caltetix.galvevia.common.TimeUnit
import io.github.koalaplot.core.xygraph.DefaultPoint
import kotlin.ranges.ClosedFloatingPointRange
import kotlin.time.Instant
import kotlin.uuid.Uuid

// AddEntryDialog
private fun addEntryWarmupParsed(warmupParsed: MutableState<Either<String, List<Float>>>) = warmupParsed.value
/**
 * Replaces the stored Either whole; nothing here inspects which side it holds.
 */
fun setAddEntryWarmupParsed(warmupParsed: MutableState<Either<String, List<Float>>>, value: Either<String, List<Float>>) { warmupParsed.value = value }
private fun addEntryMeasureParsed(measureParsed: MutableState<Either<String, List<Float>>>) = measureParsed.value
fun setAddEntryMeasureParsed(measureParsed: MutableState<Either<String, List<Float>>>, value: Either<String, List<Float>>) { measureParsed.value = value }

// EditVersionDialog
private fun editVersionName(name: MutableState<String>) = name.value
private fun setEditVersionName(name: MutableState<String>, value: String) { name.value = value }
private fun editVersionColor(color: MutableState<Color>) = color.value
/**
 * Of the version-edit states, only the colour has a public setter; name and meta are written
 * through private functions.
 */
fun setEditVersionColor(color: MutableState<Color>, value: Color) { color.value = value }
private fun editVersionMeta(meta: MutableState<String>) = meta.value
private fun setEditVersionMeta(meta: MutableState<String>, value: String) { meta.value = value }

// ProjectPlotArea
fun plotAreaVersions(versions: State<Map<Uuid, ProjectVM.Version>>) = versions.value
/**
 * Like versions above, editable and the input and hardware sets arrive as read-only State, so they
 * have getters only.
 */
fun plotAreaEditable(editable: State<Boolean>) = editable.value
fun plotAreaAllInputs(allInputs: State<Set<String>>) = allInputs.value
private fun plotAreaAllHardware(allHardware: State<Set<String>>) = allHardware.value
private fun plotAreaVisibleInputs(visibleInputs: MutableState<Set<String>>) = visibleInputs.value
private fun plotAreaFilteredEntries(filteredEntries: MutableState<List<ProjectVM.Entry>>) = filteredEntries.value
private fun setPlotAreaFilteredEntries(filteredEntries: MutableState<List<ProjectVM.Entry>>, value: List<ProjectVM.Entry>) { filteredEntries.value = value }
private fun plotAreaTimeMin(timeMin: MutableState<Instant>) = timeMin.value
private fun setPlotAreaTimeMin(timeMin: MutableState<Instant>, value: Instant) { timeMin.value = value }
private fun plotAreaTimeMax(timeMax: MutableState<Instant>) = timeMax.value
private fun setPlotAreaTimeMax(timeMax: MutableState<Instant>, value: Instant) { timeMax.value = value }
/**
 * In ProjectPlotArea the matching range starts at 0f..1f, and its two ends are passed to dualLerp
 * between minTime and maxTime to pick the time window.
 */
private fun plotAreaTimeFilter(timeFilter: MutableState<ClosedFloatingPointRange<Float>>) = timeFilter.value
private fun setPlotAreaTimeFilter(timeFilter: MutableState<ClosedFloatingPointRange<Float>>, value: ClosedFloatingPointRange<Float>) { timeFilter.value = value }
private fun plotAreaTimeFilterString(timeFilterString: MutableState<String>) = timeFilterString.value
private fun setPlotAreaTimeFilterString(timeFilterString: MutableState<String>, value: String) { timeFilterString.value = value }
/**
 * Neither accessor checks the string against the known hardware set.
 */
fun plotAreaFilterHardware(filterHardware: MutableState<String>) = filterHardware.value
fun setPlotAreaFilterHardware(filterHardware: MutableState<String>, value: String) { filterHardware.value = value }
/**
 * These read revision counters; in ProjectPlotArea the version and input filter revisions are keys
 * of the filter effect, so any change to either reruns the filter.
 */
private fun plotAreaVersionFilterRev(versionFilterRev: State<Int>) = versionFilterRev.value
private fun plotAreaInputFilterRev(inputFilterRev: State<Int>) = inputFilterRev.value
private fun plotAreaDisplayWarmups(displayWarmups: MutableState<Boolean>) = displayWarmups.value
private fun setPlotAreaDisplayWarmups(displayWarmups: MutableState<Boolean>, value: Boolean) { displayWarmups.value = value }
/**
 * In ProjectPlotArea a change of display unit reruns both the point conversion and the baseline
 * comparison.
 */
private fun plotAreaCurrentUnit(currentUnit: MutableState<TimeUnit>) = currentUnit.value
private fun setPlotAreaCurrentUnit(currentUnit: MutableState<TimeUnit>, value: TimeUnit) { currentUnit.value = value }
/**
 * Each pair holds one series of plot points together with the colour used for it.
 */
private fun plotAreaRenderableEntries(renderableEntries: MutableState<List<Pair<List<DefaultPoint<Float, Float>>, Color>>>) = renderableEntries.value
private fun setPlotAreaRenderableEntries(renderableEntries: MutableState<List<Pair<List<DefaultPoint<Float, Float>>, Color>>>, value: List<Pair<List<DefaultPoint<Float, Float>>, Color>>) { renderableEntries.value = value }
/**
 * Nothing here checks that yMin stays at or below yMax or that xMax is positive.
 */
private fun plotAreaXMax(xMax: MutableState<Float>) = xMax.value
private fun setPlotAreaXMax(xMax: MutableState<Float>, value: Float) { xMax.value = value }
private fun plotAreaYMin(yMin: MutableState<Float>) = yMin.value
private fun setPlotAreaYMin(yMin: MutableState<Float>, value: Float) { yMin.value = value }
private fun plotAreaYMax(yMax: MutableState<Float>) = yMax.value
private fun setPlotAreaYMax(yMax: MutableState<Float>, value: Float) { yMax.value = value }
/**
 * In ProjectPlotArea a non-null deleting version is what shows the confirm-delete dialog; both
 * cancel and delete write null back.
 */
private fun plotAreaDeletingVersion(deletingVersion: MutableState<ProjectVM.Version?>) = deletingVersion.value
/**
 * Passing null is the only way to clear this state, since the value type is nullable.
 */
fun setPlotAreaDeletingVersion(deletingVersion: MutableState<ProjectVM.Version?>, value: ProjectVM.Version?) { deletingVersion.value = value }
private fun plotAreaEditingVersion(editingVersion: MutableState<ProjectVM.Version?>) = editingVersion.value
/**
 * Likewise, a non-null editing version shows the edit dialog, and both cancel and update reset it
 * to null.
 */
fun setPlotAreaEditingVersion(editingVersion: MutableState<ProjectVM.Version?>, value: ProjectVM.Version?) { editingVersion.value = value }
fun plotAreaBaseline(baseline: MutableState<ProjectVM.Version>) = baseline.value
/**
 * Unlike the editing and deleting states, the baseline is non-null, so a version must always be
 * supplied.
 */
fun setPlotAreaBaseline(baseline: MutableState<ProjectVM.Version>, value: ProjectVM.Version) { baseline.value = value }
/**
 * In ProjectPlotArea the matching list is built from a version's name, its geometric-mean ratio to
 * the baseline, its colour and its geometric-mean time, in that order.
 */
private fun plotAreaBaselineComparison(baselineComparison: MutableState<List<Tuple4<String, Float, Color, Float>>>) = baselineComparison.value
private fun setPlotAreaBaselineComparison(baselineComparison: MutableState<List<Tuple4<String, Float, Color, Float>>>, value: List<Tuple4<String, Float, Color, Float>>) { baselineComparison.value = value }
/**
 * In ProjectPlotArea this is set to the largest such ratio.
 */
private fun plotAreaBaselineMax(baselineMax: MutableState<Float>) = baselineMax.value
private fun setPlotAreaBaselineMax(baselineMax: MutableState<Float>, value: Float) { baselineMax.value = value }
private fun plotAreaShowOptions(showOptions: MutableState<Boolean>) = showOptions.value
private fun setPlotAreaShowOptions(showOptions: MutableState<Boolean>, value: Boolean) { showOptions.value = value }

// ProjectView: view-model factory
private fun CreationExtras.projectViewModel(id: Uuid, forceBack: () -> Unit): ProjectVM =
    ProjectVM(id, forceBack = forceBack)
