/*
 * Orders Pair elements by the name of the ProjectVM.Version in their second slot; any other
 * element type fails the casts with ClassCastException.
 */
package com.caltetix.galvevia.clients.ui

import com.caltetix.galvevia.clients.data.ProjectVM

class ProjectPlotAreaVersionNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Pair<*, *>).second.let { it as ProjectVM.Version }.name,
            (b as Pair<*, *>).second.let { it as ProjectVM.Version }.name,
        )
    }
}
