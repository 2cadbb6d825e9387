/*
 * Provides a dialog for editing a version's name, color and metadata, and a plot area that turns
 * per-version task data into keyed plottable series. ProjectPlotArea gives each version a key (its
 * vpid as text, or its pid when vpid is null) and maps that key to a color and to the vpid. It
 * then walks plotData, keeps only tasks whose key maps to a non-null vpid, and emits series keyed
 * by entry, by column values and by single point. These series go to PlotArea with sets of allowed
 * and selected keys, below a row of time-unit chips.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.TimeUnit
import com.kborowy.colorpicker.KolorPicker

@Composable
private fun EditVersionDialog(current: ProjectVM.Version, onCancel: () -> Unit, onUpdate: (String, String, String, Color) -> Unit) {
    Dialog(onDismissRequest = onCancel) {
        // These states are remembered without keys inside the dialog content, so they start from
        // current once and keep the user's edits across recompositions.
        var name by remember { mutableStateOf(current.name) }
        var color by remember { mutableStateOf(current.uiColor) }
        var meta by remember { mutableStateOf(current.meta) }

        Surface(
            modifier = Modifier.padding(15.dp).widthIn(min = 400.dp), shape = MaterialTheme.shapes.medium,
        ) {
            Column(modifier = Modifier.padding(8.dp).width(IntrinsicSize.Min)) {
                Text("Create version", style = MaterialTheme.typography.headlineMedium, modifier = Modifier.align(Alignment.CenterHorizontally))
                OutlinedTextField(name, { name = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Version name") })
                Spacer(Modifier.height(10.dp))
                KolorPicker(color, { color = it }, modifier = Modifier.aspectRatio(1f))
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(meta, { meta = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Metadata description") })
                Spacer(Modifier.height(10.dp))
                // Update is enabled only when the name has non-whitespace text, so "  " disables
                // it; the untrimmed name is passed on, together with the unchanged pid of current.
                CancelConfirmXRow(onCancel, { onUpdate(current.pid, name, meta, color) }, "Update", enabled = !name.trim().isBlank())
            }
        }
    }
}

@Composable
fun ProjectPlotArea(versions: List<ProjectVM.Version>, vpids: List<ProjectVM.VOpt>, plotData: List<Plotter.Task>, modifier: Modifier = Modifier) {
    // Keys follow the rule: vpid 7 gives "7", and a null vpid falls back to pid. If two versions
    // share a key, the later one's color wins.
    val colors = remember(versions) { versions.associate { (if(it.vpid == null) it.pid else it.vpid.toString()) to it.uiColor } }
    // A version with a null vpid is keyed by its pid here but maps to null, so its tasks are
    // dropped by the continue below.
    val vpids2: HashMap<String?, Long?> = remember(versions) { versions.associateTo(hashMapOf()) { (if(it.vpid == null) it.pid else it.vpid.toString()) to it.vpid } }
    // Keyed on versions and plotData, so it is rebuilt when either changes.
    val plottablesWithNames = remember(versions, plotData) {
        buildList {
            for ((vterm, v) in plotData) {
                // skip tasks that belong to no known version
                val vpid = vpids2.getOrElse(vterm, {null}) ?: continue

                for ((e, pntList) in v.plottables) {
                    // The key [e] holds the entry's full point list, drawn in its version's color,
                    // or gray if the key has none.
                    add(listOf(e) to Plotter.Plottable(pntList, colors.getOrElse(vterm, {Color.Gray})))

                    // Each data row must have at least four elements, since columns 1, 2 and 3 are
                    // read for grouping.
                    for ((elem, pnts) in pntList.data.groupBy { it[1] }) {
                        add(listOf(e, elem) to Plotter.Plottable(pnts, colors.getOrElse(vterm, {Color.Gray})))
                    }

                    for ((cores, pnts) in pntList.data.groupBy { it[2] }) {
                        add(listOf(e, cores) to Plotter.Plottable(pnts, colors.getOrElse(vterm, {Color.Gray})))
                    }

                    for ((hosts, pnts) in pntList.data.groupBy { it[3] }) {
                        add(listOf(e, hosts) to Plotter.Plottable(pnts, colors.getOrElse(vterm, {Color.Gray})))
                    }

                    for (elem in pntList.data) {
                        // Every row also becomes its own one-point series keyed [e, column 1,
                        // column 2].
                        add(listOf(e, elem[1], elem[2]) to Plotter.Plottable(listOf(elem), colors.getOrElse(vterm, {Color.Gray})))
                    }
                }
            }
        }
    }
    // Equal keys collapse in the set, so it can hold fewer items than the list.
    val allowedHash = remember(plottablesWithNames) { plottablesWithNames.mapTo(hashSetOf()) { it.first } }
    // Selection starts with every key selected, again whenever the plottables change.
    val selectedHash = remember(plottablesWithNames) { plottablesWithNames.mapTo(hashSetOf()) { it.first } }
    var currentUnit by remember { mutableStateOf(TimeUnit.entries.first()) }

    Column(modifier = modifier) {
        Row {
            TimeUnit.entries.forEach {
                FilterChip(currentUnit == it, onClick = { currentUnit = it }, label = { Text(it.disp) })
            }
        }
        // weight(1f) lets the plot take the height left in the column after the chip row.
        PlotArea(plottablesWithNames, allowedHash, selectedHash, modifier = Modifier.weight(1f).widthIn(min = 300.dp))
    }
}
