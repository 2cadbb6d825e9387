package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Composable body of the home panel: the project header, the filter field,
// and the grid of own projects or their empty states.
@Composable
internal fun homePanelBody(
    density: Density,
    onSelectProject: (HomeResponse.ProjectSummary) -> Unit,
    leftHeaderHeight: MutableState<Dp>,
    ownProjects: State<List<HomeResponse.ProjectSummary>>,
    projectLimit: State<Int>,
    creatingProject: MutableState<Boolean>,
    rightFilterHeight: MutableState<Dp>,
    ownFilter: MutableState<String>,
    visibleOwnProjects: MutableState<List<HomeResponse.ProjectSummary>>
) {
    Column(
        modifier = Modifier
            .padding(15.dp)
            .fillMaxSize(),
        verticalArrangement = Arrangement.Top
    ) {
        // Each time this header row is placed, its layout result goes to onLeftHeaderPositioned
        // along with leftHeaderHeight and density.
        Row(
            modifier = Modifier.onGloballyPositioned { onLeftHeaderPositioned(density, leftHeaderHeight, it) },
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) takes all leftover width, which keeps the add button at the end of the
            // row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.Top
            ) {
                Text("Own projects: ", style = MaterialTheme.typography.headlineSmall)
                // Shows the project count against the limit, e.g. 3 projects with a limit of 5
                // reads "3 / 5", and with a limit of -1 reads "3 / ∞".
                Text("${ownProjectsOf(ownProjects).size} / ${if (projectLimitOf(projectLimit) == -1) "∞" else projectLimitOf(projectLimit)}",
                    modifier = Modifier.align(Alignment.Bottom))
            }
            // A limit of -1 means unlimited projects
            IconButton(
                onClick = { setCreatingProject(creatingProject, true) },
                content = addIcon,
                enabled = projectLimitOf(projectLimit) == -1 || ownProjectsOf(ownProjects).size < projectLimitOf(projectLimit)
            )
        }
        Spacer(Modifier.height(5.dp))
        // The filter's height comes from rightFilterHeight, and fillMaxSize makes the text field
        // fill exactly that height.
        Row(Modifier.height(rightFilterHeightOf(rightFilterHeight))) {
            OutlinedTextField(
                ownFilterText(ownFilter),
                { setOwnFilter(ownFilter, it) },
                label = filterLabel,
                modifier = Modifier.fillMaxSize()
            )
        }
        Spacer(Modifier.height(5.dp))
        // The total is checked before the filtered list, so with no projects at all "No projects
        // yet." shows whatever the filter holds.
        if (ownProjectsOf(ownProjects).isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart
            ) {
                // Aligning the text to Center overrides the box's TopStart content alignment.
                Text("No projects yet.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
            }
        } else if (visibleOwnProjectsOf(visibleOwnProjects).isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.25f),
                contentAlignment = Alignment.TopStart
            ) {
                Text("No projects matching this filter.", modifier = Modifier.align(Alignment.Center), fontStyle = FontStyle.Italic)
            }
        } else {
            // Makes as many columns as fit at 250dp or wider, e.g. 780dp across gives 3 columns of
            // 260dp.
            LazyVerticalGrid(GridCells.Adaptive(250.dp)) { ownProjectItems(visibleOwnProjects, onSelectProject, this) }
        }
    }
}
