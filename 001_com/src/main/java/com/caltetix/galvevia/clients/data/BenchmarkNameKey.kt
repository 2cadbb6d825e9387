package com.caltetix.galvevia.clients.data

import kotlin.comparisons.compareValues

// Compares a benchmark's name against a fixed key, for sorted insertion.
class BenchmarkNameKey(private val key: Comparable<Any?>) : (ProjectVM.Benchmark) -> Int {
    /**
     * A null name counts as less than any non-null key.
     */
    override fun invoke(benchmark: ProjectVM.Benchmark): Int =
        compareValues(benchmark.name, key)
}
