/*
 * Puts the logout confirmation content on a rounded surface with a margin, and provides a setter
 * for a filter text state.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.CreationExtras
import com.caltetix.galvevia.clients.data.HomeResponse
import com.caltetix.galvevia.clients.data.HomeVM
import kotlin.uuid.Uuid

/**
 * Both callbacks go to the content unchanged, so the content decides which Boolean onLogout
 * receives.
 */
@Composable
private fun confirmLogoutDialogSurface(onCancel: () -> Unit, onLogout: (Boolean) -> Unit) {
    // The padding sits outside the surface shape, leaving a 15 dp margin around the dialog.
    Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
        confirmLogoutDialogContent(onCancel, onLogout)
    }
}

/**
 * Any text, including an empty one, replaces the whole filter value, and composables reading
 * ownFilter recompose on the change.
 */
private fun onOwnFilterChanged(ownFilter: MutableState<String>, text: String) {
    ownFilter.value = text
}
