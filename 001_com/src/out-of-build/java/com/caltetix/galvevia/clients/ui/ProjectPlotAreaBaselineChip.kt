/*
 * Renders one version's baseline indicator: a filled pill reading baseline when the baseline state
 * holds lbl, otherwise a ruler icon described as using it as baseline.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.RulerDimensionLine
import com.caltetix.galvevia.clients.data.ProjectVM

/**
 * Shows a baseline marker if [lbl] is the current baseline, otherwise an icon to make it one.
 */
@Composable
private fun ProjectPlotAreaBaselineChip(lbl: ProjectVM.Version, baseline: MutableState<ProjectVM.Version?>) {
    // Equality against lbl picks the branch; a null baseline never equals the non-null lbl, so the
    // icon shows.
    if (plotAreaBaseline(baseline) == lbl) {
        // Padding, large shape and inverseSurface color set the marker apart from nearby content.
        Surface(modifier = Modifier.padding(5.dp), shape = MaterialTheme.shapes.large, color = MaterialTheme.colorScheme.inverseSurface) {
            Text("baseline", Modifier.padding(horizontal = 10.dp))
        }
    } else Icon(Lucide.RulerDimensionLine, "Use as baseline")
}
