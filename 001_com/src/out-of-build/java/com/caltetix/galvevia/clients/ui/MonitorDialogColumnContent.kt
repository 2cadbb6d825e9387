/*
 * Shows a scrolling list of log lines in the height left over in a column, with a button laid over
 * its top-right corner that flips a shared auto-follow flag. The caller owns both the list state
 * and the flag. Here the flag is only read to pick button colors and flipped on click; this code
 * never scrolls the list.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Autorenew
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Must be called inside a Column, since weight(1f) splits the leftover height among weighted
 * siblings.
 */
@Composable
private fun ColumnScope.monitorDialogColumnContent(
    state: LazyListState,
    logs: List<String>,
    autoFollow: MutableState<Boolean>,
) = Box(modifier = Modifier.Companion.weight(1f)) {
    // Padding comes before background, so the 10dp margin stays unshaded and the dimmed surface
    // fills only the inner area.
    LazyColumn(
        modifier = Modifier.Companion.fillMaxHeight().fillMaxWidth().padding(10.dp)
            .background(MaterialTheme.colorScheme.surfaceDim),
        state = state,
    ) {
        // An empty list leaves just the dimmed background and the button.
        items(logs) { Text(it) }
    }
    // Overlaid toggle for auto-following the log; colors are inverted while it is on.
    Box(modifier = Modifier.Companion.align(Alignment.Companion.TopEnd).padding(25.dp)) {
        val autoTheme =
            if (autoFollow.value) IconButtonDefaults.iconButtonColors(
                containerColor = LocalContentColor.current, contentColor = MaterialTheme.colorScheme.surface
            ) else IconButtonDefaults.iconButtonColors(
                containerColor = MaterialTheme.colorScheme.surface, contentColor = LocalContentColor.current
            )


        // Writing the MutableState makes readers recompose, so autoTheme is rebuilt from the new
        // value.
        IconButton(onClick = { autoFollow.value = !autoFollow.value }, colors = autoTheme, content = {
            Icon(Icons.Default.Autorenew, contentDescription = "Autoscroll")
        })
    }
}
