package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.common.Either

// Re-parses the warm-up entry text and stores the result.
private fun addEntryDialogWarmupParse(
    warmups: MutableState<String>,
    warmupParsed: MutableState<Either<String, List<Float>>?>
) {
    // The whole text is parsed again, so the stored result always tracks the latest edit.
    setAddEntryWarmupParsed(warmupParsed, addEntryParse(getAddEntryDialogWarmups(warmups)))
}
