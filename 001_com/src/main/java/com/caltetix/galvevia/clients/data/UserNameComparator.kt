/*
 * Orders user list entries by name through compareValues, so sorting with it gives ascending
 * names.
 */
package com.caltetix.galvevia.clients.data

import com.caltetix.galvevia.common.UserListResponse
import kotlin.comparisons.compareValues

internal class UserNameComparator: Comparator<UserListResponse.UserData> {
    override fun compare(
        a: UserListResponse.UserData,
        b: UserListResponse.UserData
    ): Int = compareValues(a.name, b.name)
}
