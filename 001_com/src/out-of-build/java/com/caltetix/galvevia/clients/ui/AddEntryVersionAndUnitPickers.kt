/*
 * Composable pieces for picking a version and a time unit. A clickable box shows the chosen
 * version or an italic placeholder. Menu items list the versions, followed by a "New label" entry.
 * A segmented row offers one button per time unit. All state lives in MutableState objects
 * supplied by the caller and is read and written only through the get/set helpers.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.ProjectVM
import com.caltetix.galvevia.common.TimeUnit

@Composable
fun VersionSelectBox(dropDownOpen: MutableState<Boolean>, label: MutableState<ProjectVM.Version?>) {
    // Clicking anywhere in the full-width box only passes true to setDropDownOpen. The menu itself
    // must be shown by the caller from that same dropDownOpen state.
    Box(Modifier.fillMaxWidth().clickable { setDropDownOpen(dropDownOpen, true) }.padding(8.dp)) {
        // A null result from getLabel means nothing has been picked yet, so the italic placeholder
        // appears instead of QuickVersion.
        when(val lbl = getLabel(label)) {
            null -> Text("Select version...", fontStyle = FontStyle.Italic)
            else -> QuickVersion(lbl)
        }
    }
}

@Composable
fun ColumnScope.LabelMenuItems(labels: Map<VersionID, ProjectVM.Version>, label: MutableState<ProjectVM.Version?>, dropDownOpen: MutableState<Boolean>, addingLabel: MutableState<Boolean>) {
    // One item is made per map value, in the map's iteration order; the VersionID keys are not
    // used. A click stores the version and then passes false to setDropDownOpen.
    labels.values.forEach { lbl ->
        DropdownMenuItem(
            text = { QuickVersion(lbl) },
            onClick = { setLabel(label, lbl); setDropDownOpen(dropDownOpen, false) }
        )
    }

    HorizontalDivider(Modifier.height(1.dp))

    // This entry passes true to setAddingLabel and leaves dropDownOpen untouched.
    DropdownMenuItem(
        text = { newLabelText() },
        onClick = { setAddingLabel(addingLabel, true) }
    )
}

@Composable
fun newLabelText() = Row(verticalAlignment = Alignment.CenterVertically) {
    Icon(Icons.Default.Add, contentDescription = "New label", modifier = Modifier.size(12.dp))
    Spacer(Modifier.width(6.dp))
    Text("New label...", fontStyle = FontStyle.Italic)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SingleChoiceSegmentedButtonRowScope.UnitSegmentedButtons(unit: MutableState<TimeUnit>) {
    // Buttons follow the TimeUnit declaration order. Passing idx and the entry count lets
    // itemShape pick the shape for each position in the row.
    TimeUnit.entries.forEachIndexed { idx, entry ->
        val selected = getUnit(unit) == entry

        SegmentedButton(
            selected = selected,
            onClick = { setUnit(unit, entry) },
            shape = SegmentedButtonDefaults.itemShape(idx, TimeUnit.entries.size),
            label = { Text(entry.disp) }
        )
    }
}
