package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.common.UserListResponse
import kotlin.comparisons.compareValues

// Inserts the entry at its position in the list kept sorted by name.
internal fun MutableList<UserListResponse.UserData>.insortUserByName(m: UserListResponse.UserData) {
    val key = m.name
    val idx = binarySearch { compareValues(it.name, key) }
    // A miss returns -(insertion point)-1, so idx -1 inserts at 0; an equal name inserts at the
    // match.
    add(if (idx < 0) -(idx + 1) else idx, m)
}
