/*
 * Callback object that, when invoked, stores lbl in deletingVersion as the version pending
 * deletion.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.clients.data.ProjectVM

/**
 * Marks [lbl] as the version pending deletion.
 */
private class ProjectPlotAreaDeleteVersion(private val lbl: ProjectVM.Version, private val deletingVersion: MutableState<ProjectVM.Version?>) : () -> Unit {
    /**
     * Only records the choice; nothing is deleted here.
     */
    override fun invoke() = setPlotAreaDeletingVersion(deletingVersion, lbl)
}
