package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.common.HomeResponse
import kotlin.comparisons.compareValues

// Inserts the project at its position in the list kept sorted by name.
internal fun MutableList<HomeResponse.ProjectSummary>.insortCollabByName(m: HomeResponse.ProjectSummary) {
    val key = m.name
    val idx = binarySearch { compareValues(it.name, key) }
    // A miss returns -(insertion point)-1, so idx -2 inserts at 1; an equal name inserts at the
    // match.
    add(if (idx < 0) -(idx + 1) else idx, m)
}
