package com.caltetix.galvevia.common

import kotlinx.serialization.Serializable

/**
 * The unit of an entry's samples. Stored by ordinal, so new units go at the end.
 * @param disp The short name shown beside a value.
 * @param nanos The length of one unit in nanoseconds.
 */
@Serializable
enum class TimeUnit(val disp: String, val nanos: Double) {
    NANOS("ns", 1.0),
    MICROS("μs", 1e3),
    MILLIS("ms", 1e6),
    SECONDS("s", 1e9),
    MINUTES("min", 60e9),
    HOURS("h", 3600e9);

    /** Converts [value], given in this unit, to [target]. */
    fun convertTo(target: TimeUnit, value: Float): Float = (value * (nanos / target.nanos)).toFloat()
}
