package com.caltetix.galvevia.clients.ui

import androidx.compose.runtime.MutableState
import com.caltetix.galvevia.clients.app
import com.caltetix.galvevia.common.HomeResponse

/**
 * Flag setter for the named entry of remapped, as (Boolean) -> Unit.
 */
class RemappedToggle(
    private val remapped: MutableState<List<Triple<String, Boolean, List<HomeResponse.NeededMigration.Migrate0To1.OldProject>>>>,
    private val name: String
): (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        // set the flag on the first entry with this name; the list is left as is if there is none
        val current = remapped.value
        val idx = current.indexOfFirst { it.first == name }
        remapped.value = if(idx == -1) current else ArrayList(current).also {
            val p = it[idx]
            // Only the flag changes; the name and projects stay.
            it[idx] = (p.first to value).app(p.third)
        }
    }
}
