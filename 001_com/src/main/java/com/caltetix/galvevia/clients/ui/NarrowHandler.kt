/*
 * Lays out a main pane and a side pane that adapt to the available width. In row mode they share
 * the width by weight; otherwise the side pane appears over the main one as a closable overlay.
 * RowOrPanel collects both panes through a builder and hands each a narrow flag and a toggle
 * callback, and it keeps the open state only in the narrow branch. TabPanel draws a surface shaped
 * by TabPanelShape with a tab in its top-left corner, and the two side-panel composables put an
 * open or close icon in that tab that calls the given toggle.
 */
package com.caltetix.galvevia.clients.ui

import androidx.annotation.FloatRange
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.PanelRightClose
import com.composables.icons.lucide.PanelRightOpen

/**
 * Shows the main and side content next to each other when [useRow] is set;
 * otherwise shows the main content with the side content as a toggleable overlay panel.
 */
@Composable
fun RowOrPanel(
    useRow: Boolean,
    modifier: Modifier = Modifier,
    @FloatRange(0.0, 1.0) defaultWeight: Float = 0.5f,
    builder: INarrowDsl.() -> Unit
){
    // The builder runs against a fresh NarrowDslImpl on every recomposition, so main, side and
    // sideSurface always come from the latest builder.
    val content = NarrowDslImpl()
    builder(content)

    if(!useRow){
        // This state is remembered only inside the narrow branch, so setting useRow to true drops
        // it and a later return to narrow mode starts closed.
        var isOpen by remember { mutableStateOf(false) }

        Box(modifier){
            // In narrow mode main gets true and a callback that flips isOpen, so the main content
            // can open the overlay.
            content.main(true){ isOpen = !isOpen }

            if(isOpen) {
                // The scrim's clickable takes its indication from LocalIndication, so
                // NoFeedbackIndication applies only to this scrim's click.
                CompositionLocalProvider(LocalIndication provides NoFeedbackIndication()) {
                    // It is drawn after main and before the panel, so it dims the main content,
                    // and a tap anywhere outside the panel closes the overlay.
                    Box(
                        Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.5f))
                            .clickable { isOpen = false }
                    )
                }

                // Only the start corners stay rounded because the panel sits flush against the end
                // edge.
                val shape = MaterialTheme.shapes.medium.copy(
                    topEnd = CornerSize(0.dp),
                    bottomEnd = CornerSize(0.dp)
                )
                Box(Modifier.matchParentSize()) {
                    // When sideSurface is set, the side content goes in an elevated surface that
                    // spans the full height and 90% of the width. Otherwise it is placed at the
                    // end edge at its own size, with no background.
                    if(content.sideSurface) {
                        Surface(
                            shape = shape, shadowElevation = 3.dp,
                            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().fillMaxWidth(0.9f)
                        ) {
                            Box(Modifier.padding(10.dp)) {
                                // This callback only closes, because the panel exists only while
                                // isOpen is true.
                                content.side(true) { isOpen = false }
                            }
                        }
                    } else
                        Box(Modifier.align(Alignment.CenterEnd)) {
                            content.side(true) { isOpen = false }
                        }
                }
            }
        }
    } else {
        Row(modifier){
            // In row mode both panes get false and a no-op callback, and the weights split the
            // width; for example, defaultWeight 0.3 gives main 30% and side 70%.
            Box(Modifier.weight(defaultWeight)){ content.main(false){} }
            Box(Modifier.weight(1f - defaultWeight)){ content.side(false){} }
        }
    }
}

/**
 * A surface with a tab of [tabWidth] x [tabHeight] in its top-left corner; [content] is placed right of the tab.
 */
@Composable
fun TabPanel(
    tabWidth: Dp,
    tabHeight: Dp = tabWidth,
    modifier: Modifier = Modifier,
    cornerRadius: CornerSize? = MaterialTheme.shapes.medium.topEnd,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    tabContent: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = modifier,
        shape = TabPanelShape(tabWidth, tabHeight, cornerRadius ?: CornerSize(0.dp)),
        color = color, contentColor = contentColor,
        tonalElevation = tonalElevation, shadowElevation = shadowElevation,
        border = border
    ){
        Box(Modifier.fillMaxSize()) {
            // propagateMinConstraints makes the tab content fill the whole tabWidth by tabHeight
            // area.
            Box(Modifier.size(tabWidth, tabHeight), propagateMinConstraints = true) { tabContent() }
            // The start padding keeps content clear of the tab column over the full height, not
            // just beside the tab.
            Box(Modifier.padding(start = tabWidth)) { content() }
        }
    }
}
/**
 * This overload takes modifier as the second argument, so callers can pass it by position right
 * after tabWidth; it only reorders the arguments into the first overload.
 */
@Composable
fun TabPanel(
    tabWidth: Dp,
    modifier: Modifier,
    tabHeight: Dp = tabWidth,
    cornerRadius: CornerSize? = MaterialTheme.shapes.medium.topEnd,
    color: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = contentColorFor(color),
    tonalElevation: Dp = 0.dp,
    shadowElevation: Dp = 0.dp,
    border: BorderStroke? = null,
    tabContent: @Composable () -> Unit,
    content: @Composable () -> Unit
) = TabPanel(tabWidth, tabHeight, modifier, cornerRadius, color, contentColor, tonalElevation, shadowElevation, border, tabContent, content)

@Composable
fun ExpandableSidePanel(
    modifier: Modifier = Modifier,
    tabWidth: Dp = 40.dp,
    tabHeight: Dp = tabWidth,
    radius: CornerSize? = MaterialTheme.shapes.medium.topEnd,
    elevation: Dp = 5.dp,
    color: Color = MaterialTheme.colorScheme.surface,
    toggleSide: () -> Unit,
){
    // The positional arguments match the first overload, and the same elevation is used as both
    // shadow and tonal elevation. The content is empty, so only the tab shows.
    TabPanel(
        tabWidth, tabHeight, modifier, radius, color,
        shadowElevation = elevation, tonalElevation = elevation,
        tabContent = {
            Surface(
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.padding(5.dp)
            ) {
                // Only the icon is clickable, so taps on the surface padding around it do not
                // toggle.
                Icon(
                    Lucide.PanelRightOpen, "Open side panel",
                    modifier = Modifier.aspectRatio(1f).fillMaxSize(0.66f).clickable { toggleSide() }
                )
            }
        },
        content = {}
    )
}

@Composable
fun ExpandedSidePanel(
    modifier: Modifier = Modifier,
    tabWidth: Dp = 40.dp,
    tabHeight: Dp = tabWidth,
    radius: CornerSize? = MaterialTheme.shapes.medium.topEnd,
    elevation: Dp = 5.dp,
    color: Color = MaterialTheme.colorScheme.surface,
    toggleSide: () -> Unit,
    content: @Composable () -> Unit,
){
    // This mirrors ExpandableSidePanel but uses a close icon and places the caller's content
    // beside the tab.
    TabPanel(
        tabWidth, tabHeight, modifier, radius, color,
        shadowElevation = elevation, tonalElevation = elevation,
        tabContent = {
            Surface(
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.padding(5.dp)
            ) {
                Icon(
                    Lucide.PanelRightClose, "Close side panel",
                    modifier = Modifier.aspectRatio(1f).fillMaxSize(0.66f).clickable { toggleSide() }
                )
            }
        },
        content = content
    )
}

/**
 * An indication that draws no press, hover or focus feedback, for surfaces whose click only
 * dismisses something.
 */
class NoFeedbackIndication : IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = object : Modifier.Node() {}

    override fun equals(other: Any?): Boolean = other is NoFeedbackIndication

    override fun hashCode(): Int = NoFeedbackIndication::class.hashCode()
}
