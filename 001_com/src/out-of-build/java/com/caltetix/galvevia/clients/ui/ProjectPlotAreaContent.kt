/*
 * Composable extension on INarrowDsl that lays out the measurement plot area and then its side
 * content. A Box holds a Row that shows either an empty-data notice or a column with a heading, an
 * optional options block (unit, warmup and timestamp-range controls) and a graph. When the layout
 * is narrow, a side panel handle is laid over the right edge. All state arrives as State or
 * MutableState owned by the caller. It is read through small accessor helpers, and it is written
 * only from click, segment and slider callbacks, so each change recomposes this function.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.theme.getLinkColor
import io.github.koalaplot.core.xygraph.AxisContent
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.GridStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.autoScaleFloatRange
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel

// Main plot area: measurement graph (or baseline comparison when narrow) with its option
// controls, an expandable side panel handle when narrow, and the side content.
@Composable
private fun INarrowDsl.projectPlotAreaContent(
    entries: List<*>,
    style: AxisStyle,
    gridStyle: GridStyle,
    showOptions: MutableState<Boolean>,
    currentUnit: MutableState<*>,
    displayWarmups: MutableState<*>,
    timeFilter: MutableState<*>,
    timeFilterString: MutableState<*>,
    baselineComparison: MutableState<*>,
    xMax: MutableState<*>,
    yMin: MutableState<*>,
    yMax: MutableState<*>,
    renderableEntries: MutableState<*>,
    baseline: MutableState<*>,
    baselineMax: MutableState<*>,
    visibleInputs: MutableState<*>,
    inputFilter: MutableStateSet<*>,
    allInputs: State<*>,
    enabledInputs: MutableStateSet<*>,
    allHardware: State<*>,
    enabledHardware: MutableStateSet<*>,
    versions: State<*>,
    versionFilter: MutableStateSet<*>,
    editable: State<*>,
    editingVersion: MutableState<*>,
    deletingVersion: MutableState<*>,
    filterHardware: MutableState<*>,
    isNarrow: Boolean,
    toggleSide: () -> Unit
)
{
    // Children of this Box stack on top of each other, so the side panel handle added below draws
    // over the graph row instead of beside it.
    Box(
        contentAlignment = Alignment.TopStart,
    ) {
        // When narrow, the row gives up 25dp at its right end for the 70dp-wide handle. The handle
        // is wider than that, so it still covers part of the row.
        Row(
            modifier = Modifier.padding(end = if (isNarrow) 25.dp else 0.dp)
        ) {
            // With no entries, only the notice is composed. The heading, the options link and the
            // graph are all skipped, so the options cannot be opened until data exists.
            if (entries.isEmpty()) {
                // The notice box takes a quarter of the available height, and the text sits
                // centred inside the 35dp padding.
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f)
                    .padding(35.dp)
                ) {
                    Text(
                        "No data yet.",
                        modifier = Modifier.align(Alignment.Center),
                        fontStyle = FontStyle.Italic
                    )
                }
            }
            else Column(
                modifier = Modifier.padding(35.dp)
            ) {
                Row {
                    Text("Measurements", style = MaterialTheme.typography.headlineSmall)
                    Spacer(Modifier.width(10.dp))
                    // The link label follows the current flag. Each click writes the negated flag
                    // back through setOptionsShown, and the recomposition that follows flips both
                    // the label and the options block.
                    Text(
                        if (isOptionsShown(showOptions)) "(hide options)" else "(show options)",
                        modifier = Modifier.clickable {
                            setOptionsShown(showOptions,  !isOptionsShown(showOptions))
                        }.align(Alignment.Bottom),
                        color = getLinkColor(),
                        textDecoration = TextDecoration.Underline,
                    )
                }

                // The options block is composed only while the flag is set. Hiding it removes the
                // controls but leaves the state they write untouched.
                if (isOptionsShown(showOptions)) Column(modifier = Modifier) {
                    //  Unit selection
                    Row (verticalAlignment = Alignment.CenterVertically) {
                        Text("View as: ", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(5.dp))
                        // Weight 1f gives the segmented buttons whatever width remains after the
                        // label and the spacer.
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                            unitSegment(currentUnit)
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))

                    //  Warmup selection
                    Row (verticalAlignment = Alignment.CenterVertically) {
                        Text("Display: ", fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.width(5.dp))
                        SingleChoiceSegmentedButtonRow(modifier = Modifier.weight(1f)) {
                            // The warmup segment writes into displayWarmups, the same state object
                            // the caller passes in.
                            warmupSegment(displayWarmups)
                        }
                    }
                    Spacer(modifier = Modifier.height(5.dp))

                    //  Time filtering
                    Column(modifier = Modifier.fillMaxWidth()) {
                        Row (verticalAlignment = Alignment.CenterVertically) {
                            Text("Filter by timestamp: ", fontWeight = FontWeight.Bold)
                            Spacer(modifier = Modifier.width(5.dp))
                            // The slider always works on a normalized 0f..1f range.
                            // timeFilterRange derives the current thumbs from timeFilter, and
                            // every drag hands the new range to timeRangeChanged together with
                            // timeFilter.
                            RangeSlider(
                                timeFilterRange(timeFilter), { timeRangeChanged(timeFilter, it) },
                                modifier = Modifier.fillMaxWidth(),
                                valueRange = 0f..1f
                            )
                        }
                        // The text comes from timeFilterString, which is a separate state from
                        // timeFilter, and it is right-aligned under the slider.
                        Text(
                            timeFilterText(timeFilterString),
                            modifier = Modifier.align(Alignment.End)
                        )
                    }
                }

                Spacer(Modifier.height(15.dp))

                // The baseline graph replaces the XY graph only when both conditions hold. On a
                // wide layout the XY graph is shown even if a baseline comparison is set.
                if(isNarrow && baselineComparisonValue(baselineComparison) != null)
                {
                    // The value is read again inside let, so the graph receives it as non-null.
                    baselineComparisonValue(baselineComparison)?.let {
                        baselineGraph(baselineValue(baseline), baselineMaxValue(baselineMax), style, gridStyle, it, currentUnitValue(currentUnit))
                    }
                }
                else
                    XYGraph(
                        rememberFloatLinearAxisModel(listOf(0f, xMaxValue(xMax)).autoScaleFloatRange()),
                        rememberFloatLinearAxisModel(listOf(yMinValue(yMin), yMaxValue(yMax)).autoScaleFloatRange()),
                        AxisContent(
                            { Text(it.toString(), style = MaterialTheme.typography.labelMedium) },
                            { },
                            style
                        ),
                        AxisContent(
                            { Text(it.toString(), style = MaterialTheme.typography.labelMedium) },
                            { },
                            style
                        ),
                        modifier = Modifier.weight(1f),
                        gridStyle = gridStyle
                    )
                    {
                        // The x axis runs from 0 to xMax and the y axis from yMin to yMax, and
                        // each is widened by autoScaleFloatRange. renderGraph then draws
                        // renderableEntries inside the graph scope.
                        renderGraph(renderableEntries)
                    }
            }
        }

        // The handle exists only in the narrow layout. Tapping it runs the caller's toggleSide
        // callback.
        if (isNarrow) {
            ExpandableSidePanel(
                modifier = Modifier
                    .width(70.dp)
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd),
                padding = 10.dp,
                toggle = toggleSide
            )
        }
    }

    // Side content is emitted after the Box on every call, narrow or not, and is marked as
    // non-primary.
    sideContent (
        isPrimary = false
    ) {
        // The show and close callbacks that sideContent supplies are passed as the last two
        // arguments, after the filter, version, baseline and styling state.
        show, close ->

        sideContentLambda(visibleInputs, inputFilter, allInputs, enabledInputs, allHardware, enabledHardware, versions, versionFilter, editable, baseline, editingVersion, deletingVersion, filterHardware, baselineComparison, style, gridStyle, baselineMax, currentUnit, show, close)
    }
}
