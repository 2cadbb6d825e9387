package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.data.MutableStateSet

@Composable private fun HomePanelBody(
    density: Density,
    onSelectProject: (HomeResponse.ProjectSummary) -> Unit,
    leftHeaderHeight: MutableState<Dp>,
    rightFilterHeight: MutableState<Dp>,
    publicFilter: MutableState<String>,
    publicUserFilter: MutableStateSet,
    possibleUsers: SnapshotStateList<String>,
    publicUserFilterStr: MutableState<String>,
    publicProjects: State<List<HomeResponse.ProjectSummary>>,
    visiblePublicProjects: MutableState<List<HomeResponse.ProjectSummary>>,
) {
    Column(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxSize()
    ) {
        // The header's height comes from leftHeaderHeight rather than its own content.
        Row (
            modifier = Modifier.height(HomePanelLeftHeaderHeight(leftHeaderHeight)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Publicly accessible projects: ", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(modifier = Modifier.height(5.dp))
        // IntrinsicSize.Min makes the row as tall as its tallest child, so the text field's
        // fillMaxHeight and the surface's fillMaxSize line up. Its measured height is written into
        // rightFilterHeight on every layout, with density used to turn pixels into Dp.
        Row(modifier = Modifier.height(IntrinsicSize.Min).onGloballyPositioned { HomePanelRightFilterHeight(density, rightFilterHeight, it) }, verticalAlignment = Alignment.Top) {
            // Both children take weight 0.5f, so they split the width left after the 5dp spacer
            // equally.
            OutlinedTextField(
                value = HomePanelPublicFilter(publicFilter),
                onValueChange = { HomePanelPublicFilterChanged(publicFilter, it) },
                modifier = Modifier.weight(0.5f).fillMaxHeight(),
                label = { Text("Filter by name") }
            )

            Spacer(modifier = Modifier.width(5.dp))

            Box(modifier = Modifier.weight(0.5f)) {
                val isOpen = remember { mutableStateOf(false) }
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    shape = MaterialTheme.shapes.medium,
                    tonalElevation = 5.dp
                ) { HomePanelUserFilterSurface(isOpen, publicUserFilter) }

                // The menu is declared inside the Box so it anchors to the user-filter surface.
                // isOpen is remembered per Box, so only the surface and this menu share it.
                DropdownMenu(
                    expanded = HomePanelIsOpen(isOpen),
                    onDismissRequest = { HomePanelSetOpen(isOpen, false) }
                ) {
                    HomePanelUserDropdown(possibleUsers, publicUserFilterStr, publicUserFilter, this)
                }
            }
        }
        Spacer(modifier = Modifier.height(5.dp))

        // The full list is checked before the filtered one, so an empty project set shows "No
        // projects yet" rather than a filter-mismatch message.
        if(HomePanelProjects(publicProjects).isEmpty())
        // The placeholder takes a quarter of the column's remaining height.
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
            Text(text = "No projects yet.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
        }
        else
        if(HomePanelVisibleProjects(visiblePublicProjects).isEmpty())
        Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.25f)) {
            Text(text = "No projects matching this filter.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
        }
        else
        LazyVerticalGrid(columns = GridCells.Adaptive(250.dp)) {
            HomePanelProjectGrid(visiblePublicProjects, onSelectProject, this)
        }
    }
}
