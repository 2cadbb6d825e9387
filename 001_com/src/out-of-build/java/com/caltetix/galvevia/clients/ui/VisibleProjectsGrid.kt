/*
 * Grid helpers for the public project list: one writes filter text into a shared state, the other
 * adds one grid cell per project in the current list, passing each project and the click callback
 * to projectItem.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.common.HomeResponse
import com.caltetix.galvevia.common.NamedID

/**
 * Writing the state's value makes every composable that reads publicFilter recompose with the new
 * text.
 */
private fun setPublicFilter(publicFilter: MutableState<String>, text: String) {
    publicFilter.value = text
}

/**
 * Adds one grid cell per visible project, each passing clicks to onSelectProject.
 */
private fun LazyGridScope.visibleProjectsGrid(
    visiblePublicProjects: MutableState<List<HomeResponse.ProjectSummary>>,
    onSelectProject: (HomeResponse.ProjectSummary) -> Unit
) {
    // The list is read once so the item count and the index lookups below use the same list.
    val projects = visiblePublicProjects.value
    // An empty list adds no cells, and indices run from 0 to size minus 1, so projects[it] stays
    // in range.
    items(projects.size) {
        projectItem(projects[it], onSelectProject)
    }
}
