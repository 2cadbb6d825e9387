package com.caltetix.galvevia.clients.data

import kotlin.comparisons.compareValues

// Compares an entry's time stamp against a fixed key, for sorted insertion.
class EntryTimeStampKey(private val key: Comparable<Any?>) : (ProjectVM.Entry) -> Int {
    /**
     * A null time stamp counts as less than any non-null key.
     */
    override fun invoke(entry: ProjectVM.Entry): Int =
        compareValues(entry.timeStamp, key)
}
