package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caltetix.galvevia.clients.data.MutableStateSet
import com.caltetix.galvevia.clients.data.ProjectVM
import kotlin.uuid.Uuid

/**
 * Clears the baseline and updates the version filter: picking a version while all are shown
 * isolates it; otherwise it is toggled, and an emptied filter falls back to all versions.
 */
private class ProjectPlotAreaVersionFilterToggle(
    private val versionFilter: MutableStateSet<ProjectVM.Version?>,
    private val lbl: ProjectVM.Version,
    private val baseline: MutableState<ProjectVM.Version?>,
    private val versions: State<Map<Uuid, ProjectVM.Version>>
) : () -> Unit {
    override fun invoke() {
        setPlotAreaBaseline(baseline, null)
        // Equal sizes are read as every version being shown.
        if (versionFilter.size == plotAreaVersions(versions).size) {
            // Example: with 3 versions all shown, picking one leaves only that one.
            versionFilter.clear(); versionFilter += lbl
        } else {
            versionFilter.toggle(lbl)
            if (versionFilter.isEmpty())
                // Refilling avoids an empty plot. Example: toggling off the only selected version
                // shows all versions again.
                versionFilter += plotAreaVersions(versions).values
        }
    }
}
