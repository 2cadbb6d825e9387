/*
 * Builds a function comparing an entry's timeStamp against a fixed key.
 */
package com.caltetix.galvevia.clients.data

import kotlin.comparisons.compareValues

private fun timeStampComparator(key: Comparable<*>) : (ProjectVM.Entry) -> Int {
    return { compareValues(it.timeStamp, key) }
}
