package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM

@Composable
private fun BenchmarkNavRow(
    vm: ProjectVM,
    currentIndex: Int,
    benchmarks: List<ProjectVM.Benchmark>,
    currentBenchmark: ProjectVM.Benchmark,
    editing: MutableState<Boolean>,
    deleting: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Keyed on vm so the same click lambda is reused until the view model changes.
        IconButton(onClick = remember(vm) {{ vm.previousBenchmark() }}, enabled = currentIndex > 0) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Previous")
        }

        Box(modifier = Modifier.weight(1f)) {
            val isOpen = remember { mutableStateOf(false) }

            Surface(shape = MaterialTheme.shapes.medium) {
                benchmarkMenuSurface(isOpen, currentBenchmark, editing, deleting)
            }

            // No key is needed because isOpen is itself remembered and stays the same object.
            val onDismiss = remember { { isOpen.value = false } }
            DropdownMenu(expanded = isOpen.value, onDismissRequest = onDismiss) {
                // The DropdownMenu scope is passed on so the helper can emit items inside the
                // menu's column.
                benchmarkMenuItems(benchmarks, vm, isOpen, this@DropdownMenu)
            }
        }

        // Disabled on the last entry; with an empty list the bound is -1, so it stays disabled.
        IconButton(onClick = remember(vm) {{ vm.nextBenchmark() }}, enabled = currentIndex < benchmarks.size - 1) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, "Next")
        }
    }
}

@Composable
private fun AddOverlay(addOpen: MutableState<Boolean>) {
    val onClick = remember { { addOpen.value = false } }
    // Fills the whole area so a click anywhere outside closes the add panel.
    Box(
        modifier = Modifier
            .clickable(onClick = onClick)
            .fillMaxSize()
    )
}

// Stores the measured width of the benchmark column.
private fun benchWidthChanged(
    density: Density,
    benchWidth: MutableState<Dp>,
    coordinates: LayoutCoordinates
) {
    // Layout reports pixels, so the width is turned into Dp by the density, e.g. 300 px at density
    // 2 becomes 150.dp.
    benchWidth.value = with(density) { coordinates.size.width.toDp() }
}
