/*
 * Builds the plot area's option controls: a segmented row of time units, a two-segment warmup
 * toggle, a time-filter change handler and a padded side panel. The segment composables only read
 * and write the MutableState they are given, so the selection they show follows any other writer
 * of that state.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.common.TimeUnit

@Composable
private fun SingleChoiceSegmentedButtonRowScope.timeUnitSegments(currentUnit: MutableState<TimeUnit>) {
    // One segment per TimeUnit entry, in declaration order; itemShape uses idx and the entry count
    // to give the first and last segments their end shapes. The click lambda is remembered per
    // unit, so the same instance is reused across recompositions.
    TimeUnit.entries.forEachIndexed { idx, unit ->
        SegmentedButton(
            selected = (readCurrentUnit(currentUnit) == unit),
            onClick = remember(unit) { { selectTimeUnit(unit, currentUnit) } },
            shape = SegmentedButtonDefaults.itemShape(idx, TimeUnit.entries.size)
        ) {
            timeUnitLabel(unit)
        }
    }
}

@Composable
private fun SingleChoiceSegmentedButtonRowScope.warmupSegments(displayWarmups: MutableState<Boolean>) {
    // Both segments read the same flag, one negated, so exactly one of the two is always shown as
    // selected.
    SegmentedButton(
        selected = !readDisplayWarmups(displayWarmups),
        onClick =  remember { { writeDisplayWarmups(displayWarmups, false) } },
        shape = SegmentedButtonDefaults.itemShape(0, 2),
        label = { Text("no warmups") }
    )
    SegmentedButton(
        selected = readDisplayWarmups(displayWarmups),
        onClick = remember { { writeDisplayWarmups(displayWarmups, true) } },
        shape = SegmentedButtonDefaults.itemShape(1, 2),
        label = { Text("show warmups") }
    )
}

/**
 * The range is forwarded unchanged; no clamping or ordering check happens here.
 */
private fun onTimeFilterChanged(
    timeFilter: MutableState<ClosedFloatingPointRange<Float>>,
    range: ClosedFloatingPointRange<Float>,
) {
    setTimeFilter(timeFilter, range)
}

@Composable
private fun sidePanelBody(content: @Composable (() -> Unit)) {
    // 10dp of padding on every side, with the content pinned to the top-start corner.
    Box(modifier = Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
        content()
    }
}

@Composable
private fun sidePanel(toggleSide: () -> Unit, content: @Composable (() -> Unit)) {
    // The panel takes 80% of the available width.
    ExpandedSidePanel(
        modifier = Modifier.fillMaxWidth(0.80f),
        onClose = toggleSide,
    ) {
        // Closing the panel calls toggleSide.
        sidePanelBody(content)
    }
}
