/*
 * Renders a speedup-versus-baseline bar chart section inside a parent column, under a divider and
 * a heading that names the baseline version. Each blc entry becomes one bar: its String is the
 * category label, its first Float is the bar height and its Color is the fill. Hovering a bar
 * shows a tooltip built from the entry at that index, with its best value formatted in
 * currentUnit.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.Tuple4
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.clients.unzip_2
import com.caltetix.galvevia.common.TimeUnit
import io.github.koalaplot.core.bar.VerticalBarPlot
import io.github.koalaplot.core.util.ExperimentalKoalaPlotApi
import io.github.koalaplot.core.xygraph.AxisContent
import io.github.koalaplot.core.xygraph.AxisStyle
import io.github.koalaplot.core.xygraph.CategoryAxisModel
import io.github.koalaplot.core.xygraph.GridStyle
import io.github.koalaplot.core.xygraph.XYGraph
import io.github.koalaplot.core.xygraph.rememberFloatLinearAxisModel

@OptIn(ExperimentalKoalaPlotApi::class)
@Composable
fun ColumnScope.baselineGraph(
    baseline: ProjectVM.Version?,
    baselineMax: Float,
    style: AxisStyle,
    gridStyle: GridStyle,
    blc: List<Tuple4<String, Float, Color, Float>>,
    currentUnit: TimeUnit
) {
    // The 0.66 weight shares the parent column's remaining height with other weighted siblings, so
    // this section's size depends on their weights.
    Column(Modifier.weight(0.66f)) {
        Spacer(Modifier.height(10.dp))
        HorizontalDivider(Modifier.height(1.dp))
        Spacer(Modifier.height(10.dp))

        // A null baseline still renders, with a placeholder in place of the version name.
        Text("Speedup compared to ${baseline?.name ?: "<unknown version>"}",
            style = MaterialTheme.typography.headlineSmall
        )

        Spacer(Modifier.height(10.dp))

        // All three lists are built from the same blc entries in order, so index i in xs, ys and
        // colors describes one bar; the bar lambda relies on this.
        val (xs, ys, colors) = blc.unzip_2()

        // Keyed on blc, so the category axis is rebuilt only when the entry list changes.
        val xmodel = remember(blc) { CategoryAxisModel(xs) }
        // The y range is fixed at 0 to baselineMax, and tick labels get an "x" suffix, so 2.0
        // shows as "2.0x".
        XYGraph(
            xAxisModel = xmodel,
            yAxisModel = rememberFloatLinearAxisModel(0f..baselineMax),
            xAxisContent = AxisContent(
                {v -> AxisLabel(v, Modifier.padding(top=5.dp))},
                {},
                style
            ),
            yAxisContent = AxisContent(
                {AxisLabel("${it}x", Modifier.padding(end = 5.dp))},
                { AxisLabel("Speedup") },
                style
            ),
            modifier = Modifier.weight(1f), gridStyle = gridStyle
        ) {

            VerticalBarPlot(xs, ys, bar = { index ->
                HorizontalLayoutBarElement(
                    0.0f, SolidBarBrush(colors[index]), xs[index],
                    barWidth = BarWidth.Large
                ) { hovered -> BarPlotTooltip(index, blc) { "${it.bestValue.toString(currentUnit)} across ${it.venueCount} venues" } }
            })

            // Reference line at the 1x level, so bars above it show a speedup greater than 1x.
            HorizontalRule(1.0f)
        }
    }
}
