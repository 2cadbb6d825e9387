/*
 * Shows a project as padded text with its name and version count, e.g. "Demo (3 versions)" for a
 * project named Demo with three versions.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.common.HomeResponse

class ProjectLabel(val project: HomeResponse.NeededMigration.Migrate0To1.OldProject) {
    @Composable
    fun Content() {
        val s = "${project.name} (${project.versions.size} versions)"
        Text(s, modifier = Modifier.padding(10.dp))
    }
}
