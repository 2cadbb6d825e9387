/*
 * Passes each input through the option's existing transformValue and wraps the String result,
 * unparsed, in CLI.Commands.Project.Name, so any text the earlier transform accepts is accepted.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

internal class AddDataVersionNameConverter(private val option: OptionWithValues<*, *, *>): (OptionCallTransformContext, String) -> Any? {
    override fun invoke(context: OptionCallTransformContext, input: String): Any? {
        try {
            @Suppress("UNCHECKED_CAST")
            val raw = option.transformValue.invoke(context, input) as String
            return with(context) {
                CLI.Commands.Project.Name(raw)
            }
        } catch (err: UsageError) {
            // Keeps an existing paramName, else a non-empty context name, else the longest option
            // name.
            err.paramName = err.paramName ?: context.name.ifEmpty { null } ?: context.option.longestName()
            // Rethrowing the same error keeps its type and message for Clikt to report.
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
