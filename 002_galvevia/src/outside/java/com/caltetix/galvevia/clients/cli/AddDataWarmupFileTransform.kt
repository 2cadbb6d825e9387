/*
 * Clikt value transform that runs the option's own transform to get an InputStream and wraps it as
 * float file data; other failures become Clikt usage errors.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import java.io.InputStream

class AddDataWarmupFileTransform(private val option: OptionWithValues<*, *, *>) :
    (OptionCallTransformContext, String) -> CLI.Commands.Project.FileData {
    override fun invoke(context: OptionCallTransformContext, input: String): CLI.Commands.Project.FileData {
        try {
            val stream = option.transformValue.invoke(context, input) as InputStream
            return CLI.Commands.Project.FileData.floatFile(stream)
        } catch (err: UsageError) {
            // Keeps any name already set, otherwise uses the non-empty context name, otherwise the
            // option's longest name, so the error points at this option.
            err.paramName = err.paramName ?: context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
