/*
 * Flag transform that runs the option's own transformAll for its checks and discards the result,
 * then yields TimeUnit.MILLIS whatever the values; a non-Boolean result fails the cast.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.parameters.options.OptionTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.caltetix.galvevia.common.TimeUnit

class AddDataTimeUnitMillis(private val option: OptionWithValues<*, String, *>) :
    (OptionTransformContext, List<String>) -> Any {
    override fun invoke(context: OptionTransformContext, values: List<String>): Any {
        option.transformAll.invoke(context, values) as Boolean
        return TimeUnit.MILLIS
    }
}
