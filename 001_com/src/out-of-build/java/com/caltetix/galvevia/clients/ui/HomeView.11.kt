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

@Composable
private fun confirmLogoutDialogSurface(onCancel: () -> Unit, onLogout: (Boolean) -> Unit) {
    // The padding sits outside the surface shape, leaving a 15 dp margin around the dialog.
    Surface(modifier = Modifier.padding(15.dp), shape = MaterialTheme.shapes.medium) {
        confirmLogoutDialogContent(onCancel, onLogout)
    }
}

private fun homeViewModelFactory(extras: CreationExtras): HomeVM {
    // The creation extras are ignored, so every call builds a fresh HomeVM with no arguments.
    return HomeVM()
}

// Stores the measured header height, converted from pixels to Dp.
private fun onLeftHeaderSizeChanged(density: Density, leftHeaderHeight: MutableState<Dp>, coordinates: LayoutCoordinates) {
    // For example, a 96 px header at density 2.0 is stored as 48 dp.
    leftHeaderHeight.value = with(density) { coordinates.size.height.toDp() }
}

private fun onOwnFilterChanged(ownFilter: MutableState<String>, text: String) {
    ownFilter.value = text
}

private fun LazyGridScope.addVisibleProjects(visibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>, onSelectProject: (Uuid) -> Unit) {
    val projectsToDisplay = visibleOwnProjects.value
    // No key is given, so cells are keyed by position, and an empty list adds no cells.
    items(projectsToDisplay) { project ->
        ProjectCell(project, onSelectProject)
    }
}
