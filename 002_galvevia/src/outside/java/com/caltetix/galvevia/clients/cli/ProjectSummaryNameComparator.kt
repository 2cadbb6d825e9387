/*
 * Orders HomeResponse.ProjectSummary values by name through compareValues, which places a null
 * name before any non-null one.
 */
package com.caltetix.galvevia.clients.cli

import com.caltetix.galvevia.common.HomeResponse

import kotlin.comparisons.compareValues

class ProjectSummaryNameComparator<T> : Comparator<HomeResponse.ProjectSummary> {
    override fun compare(
        a: HomeResponse.ProjectSummary,
        b: HomeResponse.ProjectSummary
    ): Int = compareValues(a.name, b.name)
}
