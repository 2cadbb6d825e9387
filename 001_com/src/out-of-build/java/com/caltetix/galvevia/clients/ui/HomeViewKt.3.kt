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

// Records the measured height of the right-hand filter panel in Dp.
private fun Modifier.rightFilterHeightListener(density: Density, rightFilterHeight: MutableState<Dp>) =
    onGloballyPositioned { rightFilterHeight.value = with(density) { it.size.height.toDp() } }

private fun setPublicFilter(publicFilter: MutableState<String>, text: String) {
    publicFilter.value = text
}

// Row of selected user chips; clicking anywhere opens the user dropdown.
@Composable
private fun userFilterRow(isOpen: MutableState<Boolean>, publicUserFilter: MutableStateSet<NamedID>) {
    // clickable comes before padding, so the padded border also opens the dropdown.
    Row(Modifier.fillMaxSize()
        .clickable { isOpen.value = true }
        .padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        publicUserFilter.toSet().forEach { user -> QuickUser(user) { publicUserFilter.remove(user) } }
        // The placeholder shows only while no user is selected.
        if (publicUserFilter.isEmpty()) {
            Text("Filter by user...", fontStyle = FontStyle.Italic)
        }
    }
}

@Composable
private fun userFilterTextField(publicUserFilterStr: MutableState<String>) {
    OutlinedTextField(value = publicUserFilterStr.value,
        onValueChange = { publicUserFilterStr.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Username") })
}

@Composable
private fun userNameItem(user: NamedID) {
    Text(user.name)
}

@Composable
private fun ColumnScope.userDropdownMenu(
    possibleUsers: SnapshotStateList<NamedID>,
    publicUserFilterStr: MutableState<String>,
    publicUserFilter: MutableStateSet<NamedID>
) {
    // The first entry hosts the username text field; its empty onClick keeps clicks on the field
    // from changing the filter.
    DropdownMenuItem(text = {
        userFilterTextField(publicUserFilterStr)
    }, onClick = {})

    // Clicking a listed user toggles it, so picking an already selected user removes it from the
    // filter.
    possibleUsers.forEach { user -> DropdownMenuItem(text = {
        userNameItem(user)
    }, onClick = { publicUserFilter.toggle(user) }) }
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
    items(projects.size) {
        projectItem(projects[it], onSelectProject)
    }
}
