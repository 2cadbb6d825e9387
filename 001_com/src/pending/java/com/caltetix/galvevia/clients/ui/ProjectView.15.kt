package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.composables.icons.lucide.ChartLine
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plus
import com.composables.icons.lucide.X

// Entry of the add menu: clicking it switches the panel into data-adding mode.
@Composable
private fun AddDataEntry(addingData: MutableState<Boolean>) {
    // The clickable comes before padding, so the whole padded row takes taps. This only sets the
    // flag to true; nothing here turns it back off.
    Row(modifier = Modifier.clickable { addingData.value = true }.padding(15.dp)) {
        Icon(Lucide.ChartLine, "Add data")
        Spacer(Modifier.width(5.dp))
        Text("Data")
    }
}

// Toggle icon of the add menu: a close cross while the menu is open, a plus otherwise.
@Composable
private fun AddMenuIcon(addOpen: MutableState<Boolean>) {
    // The icon and its content description both follow addOpen, so screen readers announce the
    // action the tap will take.
    Icon(
        if (addOpen.value) Lucide.X else Lucide.Plus,
        if (addOpen.value) "Close menu" else "Add data"
    )
}
