package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the input filter to [text] if none is set, otherwise clears it.
 */
private class ProjectPlotAreaFilterInputToggle(private val text: String, private val filterInput: MutableState<String?>) : () -> Unit {
    /**
     * Any set filter is cleared, even one holding text other than [text].
     */
    override fun invoke() = setPlotAreaFilterInput(filterInput, if (plotAreaFilterInput(filterInput) == null) text else null)
}
