package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.common.Either

// Re-parses the measurement entry text and stores the result.
private fun addEntryDialogMeasureParse(
    measurements: MutableState<String>,
    measureParsed: MutableState<Either<String, List<Float>>?>
) {
    // Uses the same parser as the warm-up field, so both fields accept identical input.
    setAddEntryMeasureParsed(measureParsed, addEntryParse(getAddEntryDialogMeasurements(measurements)))
}
