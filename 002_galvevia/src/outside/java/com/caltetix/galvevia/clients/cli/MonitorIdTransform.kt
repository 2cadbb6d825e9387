/*
 * Clikt value transform that takes the string from the option's own transform, parses it as a Uuid
 * and wraps it in a project ID.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.uuid.Uuid

class MonitorIdTransform(private val option: OptionWithValues<*, *, *>) :
    (OptionCallTransformContext, String) -> CLI.Commands.Project.ID {
    override fun invoke(context: OptionCallTransformContext, input: String): CLI.Commands.Project.ID {
        try {
            val raw = option.transformValue.invoke(context, input) as String
            // Uuid.parse throws IllegalArgumentException on malformed text, which the generic
            // catch turns into a Clikt failure carrying that message.
            return CLI.Commands.Project.ID(Uuid.parse(raw))
        } catch (err: UsageError) {
            err.paramName = err.paramName ?: context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
