package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState

/**
 * Sets the hardware filter to [text] if none is set, otherwise clears it.
 */
private class ProjectPlotAreaFilterHardwareToggle(private val text: String, private val filterHardware: MutableState<String?>) : () -> Unit {
    /**
     * Any set filter is cleared, even one holding text other than [text].
     */
    override fun invoke() = setPlotAreaFilterHardware(filterHardware, if (plotAreaFilterHardware(filterHardware) == null) text else null)
}
