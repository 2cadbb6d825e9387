package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.parameters.options.OptionTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.caltetix.galvevia.common.TimeUnit

class AddDataTimeUnitNanos(private val thisConvert: OptionWithValues<*, String, *>) :
    (OptionTransformContext, List<String>) -> Any {
    override fun invoke(copy: OptionTransformContext, it: List<String>): Any {
        // The wrapped flag transform must return a Boolean; NANOS is returned whatever its value.
        thisConvert.transformAll.invoke(copy, it) as Boolean
        return TimeUnit.NANOS
    }
}
