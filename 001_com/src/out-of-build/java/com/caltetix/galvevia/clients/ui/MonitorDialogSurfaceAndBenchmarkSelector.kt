/*
 * Builds two screen parts: a log monitor surface that takes most of the window height and passes
 * everything on to its body, and the header row for picking a benchmark. The row works only
 * through the MutableState flags it is given. Clicking the row flips the menu flag, and its two
 * icon buttons raise the editing and deleting flags.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChevronDown
import com.composables.icons.lucide.Lucide
import com.caltetix.galvevia.clients.data.ProjectVM

@Composable
private fun MonitorDialogContent(
    name: String,
    logs: List<*>,
    state: LazyListState,
    autoFollow: MutableState<Boolean>,
    onClear: () -> Unit,
    onClose: () -> Unit
) {
    // Padding comes before the size modifiers, so the 80% height is taken from what is left after
    // 15 dp on each side. A 1000 dp max height gives 0.8 × 970 = 776 dp. Width is then clamped to
    // 300–2000 dp.
    Surface(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxHeight(0.8f)
            .widthIn(min=300.dp, max=2000.dp),
        shape = MaterialTheme.shapes.medium,
    ) {
        // All six arguments reach the body unchanged. This composable only adds the sized surface
        // around it.
        MonitorDialogBody(name, logs, state, autoFollow, onClear, onClose)
    }
}

/**
 * The three click lambdas are remembered without keys, so they keep the states passed on first
 * composition. They read and write those states only when clicked.
 */
@Composable
private fun benchmarkSelectorRow(
    menuOpen: MutableState<Boolean>,
    currentBenchmark: ProjectVM.Benchmark,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    // Clicking the row toggles the benchmark dropdown
    val onToggle = remember { {
        // The flag is read at click time and its negation written back, so each click flips open
        // to closed and back.
        val isOpen = isMenuOpen(menuOpen)
        setMenuOpen(menuOpen, !isOpen)
    } }
    Row(modifier=Modifier.clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Text(currentBenchmark.name, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.width(10.dp))
        // Each button only sets its flag to true and never clears it.
        val onEdit = remember { { setEditing(editing, true) } }
        IconButton(onClick = onEdit) { Icon(Icons.Outlined.Edit, "Rename benchmark") }
        val onDelete = remember { { setDeleting(deleting, true) } }
        IconButton(onClick = onDelete) { Icon(Icons.Outlined.Delete, "Delete benchmark") }
        // The chevron is a plain icon, so clicks on it reach the row and toggle the menu. The icon
        // buttons handle their own clicks.
        Icon(Lucide.ChevronDown, "Select benchmark...")
    }
}
