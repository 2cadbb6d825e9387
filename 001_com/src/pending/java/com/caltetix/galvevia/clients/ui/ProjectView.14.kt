package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.CaseSensitive
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.TestTubeDiagonal

@Composable
private fun addBenchmarkButton(onAddBenchmark: () -> Unit) {
    // Clickable is applied before padding, so the 15 dp padding is part of the touch target.
    Row(
        modifier = Modifier
            .clickable(onClick = onAddBenchmark)
            .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Icon(Lucide.TestTubeDiagonal, contentDescription = "Add benchmark")
        Spacer(modifier = Modifier.width(5.dp))
        Text("Benchmark")
    }
}

@Composable
private fun addLabelButton(addingLabel: MutableState<Boolean>) {
    // The click handler is remembered so the same lambda survives recomposition. It only ever sets
    // the flag to true, so resetting it is up to the state's owner.
    Row(
        modifier = Modifier
            .clickable(onClick = remember { { addingLabel.value = true } })
            .padding(15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        Icon(Lucide.CaseSensitive, contentDescription = "Add label")
        Spacer(modifier = Modifier.width(5.dp))
        Text("Label")
    }
}

// Stores the measured width of the label column in dp.
private fun measureLabelWidth(density: Density, lblWidth: MutableState<Dp>, cd: LayoutCoordinates) {
    with(density) {
        // Layout sizes are in pixels, and toDp divides by density. For example, 300 px at density
        // 2.0 gives 150 dp.
        lblWidth.value = cd.size.width.toDp()
    }
}

// Stores the measured width of the data column in dp.
private fun measureDataWidth(density: Density, dataWidth: MutableState<Dp>, cd: LayoutCoordinates) {
    with(density) {
        // This uses the same conversion as the label width, so both widths are in dp.
        dataWidth.value = cd.size.width.toDp()
    }
}
