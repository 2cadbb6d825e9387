/*
 * Converts an option value into a project ID. It first runs the wrapped option's own conversion,
 * then parses the result as a UUID. A UUID that won't parse is reported as a Clikt failure with
 * the parser's message.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.uuid.Uuid

class ProjectIdTransform(private val convertOption: OptionWithValues<String, String, String>) : (OptionCallTransformContext, String) -> CLI.Commands.Project.ID? {
    override fun invoke(context: OptionCallTransformContext, input: String): CLI.Commands.Project.ID? {
        return try {
            val raw = convertOption.transformValue(context, input)

            with(context) {
                CLI.Commands.Project.ID(Uuid.parse(raw))
            }
        } catch (err: UsageError) {
            err.apply {
                // An existing name is kept; otherwise the context name is used unless it is empty,
                // and the option's longest name is the last fallback.
                paramName = paramName ?: context.name.takeUnless { it.isEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            // Other exceptions turn into a usage failure.
            context.fail(err.message ?: "")
        }
    }
}
