package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.common.HomeResponse

// Body of the create-project dialog: holds the entered name and visibility state.
@Composable
private fun createProjectDialogScope(onCancel: () -> Unit, onCreate: (String, Boolean) -> Unit) {
    // remember keeps the typed name across recompositions; without it, each redraw would reset the
    // field to empty.
    val name: MutableState<String> = remember {
        mutableStateOf("")
    }
    val isPublic: MutableState<Boolean> = remember {
        // New projects start private until toggled.
        mutableStateOf(false)
    }

    Surface(
        modifier = Modifier.padding(15.dp),
        shape = MaterialTheme.shapes.medium
    ) {
        // The MutableState holders are passed themselves, not their values, so edits in the
        // content write back to state owned here.
        createProjectDialogContent(onCancel, onCreate, name, isPublic)
    }
}

// Body of a project chip: name, visibility and owner; clicking opens the project.
@Composable
private fun projectChipScope(summary: HomeResponse.ProjectSummary, onOpen: () -> Unit) {
    // clickable comes before padding, so the padded margin also responds to clicks and the whole
    // chip opens the project.
    Column(
        modifier = Modifier.clickable(onClick = onOpen)
            .padding(15.dp)
    ) {
        Text(
            text = summary.name,
            style = MaterialTheme.typography.headlineSmall
        )
        Spacer(modifier = Modifier.height(5.dp))
        Column(
            modifier = Modifier.padding(start = 15.dp)
        ) {
            Text(
                text = "${ if(summary.isPublic) "Public" else "Private" } project"
            )
            Text(
                text = "By user ${summary.owner.name}"
            )
        }
    }
}
