/*
 * Wraps an option's existing transformValue so each input is first converted by it, cast to
 * String, parsed as a UUID and returned as a CLI.Commands.Project.ID. A UsageError from that chain
 * is rethrown with a parameter name attached, and any other failure becomes a Clikt usage failure.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal class AddDataBenchmarkIdConverter(private val option: OptionWithValues<*, *, *>): (OptionCallTransformContext, String) -> Any? {
    @OptIn(ExperimentalUuidApi::class)
    override fun invoke(context: OptionCallTransformContext, input: String): Any? {
        try {
            @Suppress("UNCHECKED_CAST")
            val raw = option.transformValue.invoke(context, input) as String
            return with(context) {
                // Uuid.parse throws IllegalArgumentException on text that is not a valid UUID,
                // which the generic Exception branch reports.
                CLI.Commands.Project.ID(Uuid.parse(raw))
            }
        } catch (err: UsageError) {
            // Fills paramName only when it is unset: the context name if non-empty, else the
            // longest option name.
            err.paramName = err.paramName ?: context.name.ifEmpty { null } ?: context.option.longestName()
            // The same UsageError is rethrown, so it keeps its type and message.
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
