/*
 * Converts an option value into a UUID after applying the wrapped option's conversion. Usage
 * errors are given a parameter name and then rethrown. Other failures, such as an unparseable
 * UUID, become Clikt failures that carry the exception message.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.uuid.Uuid

class RegisterUuidTransform(private val convertOption: OptionWithValues<String, String, String>) : (OptionCallTransformContext, String) -> Uuid? {
    override fun invoke(context: OptionCallTransformContext, input: String): Uuid? {
        return try {
            val raw = convertOption.transformValue(context, input)

            with(context) {
                Uuid.parse(raw)
            }
        } catch (err: UsageError) {
            err.apply {
                // Fallback order: any name already set, then a non-empty context name, then the
                // option's longest name.
                paramName = paramName ?: context.name.takeUnless { it.isEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
