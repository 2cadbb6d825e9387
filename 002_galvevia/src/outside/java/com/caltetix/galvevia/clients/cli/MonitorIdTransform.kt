package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.uuid.Uuid

/**
 * Chains after the option's earlier conversion, which must yield a String, and parses it as a
 * UUID.
 */
class MonitorIdTransform(private val thisConvert: OptionWithValues<*, *, *>) :
    (OptionCallTransformContext, String) -> CLI.Commands.Project.ID {
    override fun invoke(context: OptionCallTransformContext, it: String): CLI.Commands.Project.ID {
        try {
            val it2 = thisConvert.transformValue.invoke(context, it) as String
            return CLI.Commands.Project.ID(Uuid.parse(it2))
        } catch (err: UsageError) {
            // Fill in a missing parameter name from the context, or the option's longest name if
            // empty.
            err.paramName = err.paramName ?: context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            // Other failures, such as a malformed UUID, become usage errors; a null message
            // becomes empty.
            context.fail(err.message ?: "")
        }
    }
}
