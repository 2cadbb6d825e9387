package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.clients.data.ProjectVM

/**
 * Makes [lbl] the baseline, or clears the baseline if it already is.
 */
private class ProjectPlotAreaBaselineToggle(private val lbl: ProjectVM.Version, private val baseline: MutableState<ProjectVM.Version?>) : () -> Unit {
    /**
     * A second click on the version that is already the baseline clears it.
     */
    override fun invoke() = setPlotAreaBaseline(baseline, if (plotAreaBaseline(baseline) == lbl) null else lbl)
}
