/*
 * STAND-IN: the plot code is written against a newer koalaplot than Maven Central serves (0.9.0 is
 * the newest there). These are the few members of that newer API it calls, AxisContent, GridStyle,
 * rememberGridStyle and the XYGraph form taking them, each handing on to koalaplot 0.9.0's XYGraph.
 */
package io.github.koalaplot.core.xygraph

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import io.github.koalaplot.core.style.LineStyle

/** The labels, title and style of one axis. */
class AxisContent<T>(
    val labels: @Composable (T) -> Unit,
    val title: @Composable () -> Unit,
    val style: AxisStyle,
)

/** The four grid line styles of a graph; null draws no such line. */
data class GridStyle(
    val horizontalMajorStyle: LineStyle?,
    val horizontalMinorStyle: LineStyle?,
    val verticalMajorStyle: LineStyle?,
    val verticalMinorStyle: LineStyle?,
)

@Composable
fun rememberGridStyle(
    horizontalMajorStyle: LineStyle?,
    horizontalMinorStyle: LineStyle?,
    verticalMajorStyle: LineStyle?,
    verticalMinorStyle: LineStyle?,
): GridStyle = remember(horizontalMajorStyle, horizontalMinorStyle, verticalMajorStyle, verticalMinorStyle) {
    GridStyle(horizontalMajorStyle, horizontalMinorStyle, verticalMajorStyle, verticalMinorStyle)
}

@Composable
fun <X, Y> XYGraph(
    xAxisModel: AxisModel<X>,
    yAxisModel: AxisModel<Y>,
    xAxisContent: AxisContent<X>,
    yAxisContent: AxisContent<Y>,
    modifier: Modifier = Modifier,
    gridStyle: GridStyle,
    content: @Composable XYGraphScope<X, Y>.() -> Unit
) = XYGraph(
    xAxisModel, yAxisModel, modifier,
    xAxisContent.style, xAxisContent.labels, xAxisContent.title,
    yAxisContent.style, yAxisContent.labels, yAxisContent.title,
    gridStyle.horizontalMajorStyle, gridStyle.horizontalMinorStyle,
    gridStyle.verticalMajorStyle, gridStyle.verticalMinorStyle,
    content = content
)
