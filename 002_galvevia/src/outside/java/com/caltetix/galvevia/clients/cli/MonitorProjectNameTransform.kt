/*
 * Clikt value transform that splits the option's string on '/' into user and project parts and
 * builds a ProjectName from them.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName

class MonitorProjectNameTransform(private val option: OptionWithValues<*, *, *>) :
    (OptionCallTransformContext, String) -> CLI.Commands.Project.ProjectName {
    override fun invoke(context: OptionCallTransformContext, input: String): CLI.Commands.Project.ProjectName {
        try {
            val raw = option.transformValue.invoke(context, input) as String
            val parts = raw.split('/')
            // Exactly one slash is needed: "team/bench" gives two parts, "bench" gives one and
            // "a/b/c" three; "/bench" passes with an empty user.
            if (parts.size != 2) {
                throw IllegalArgumentException("Invalid format (expected [user]/[project])")
            }
            return CLI.Commands.Project.ProjectName(parts[0], parts[1])
        } catch (err: UsageError) {
            err.paramName = err.paramName ?: context.name.takeIf { it.isNotEmpty() } ?: context.option.longestName()
            throw err
        } catch (err: Exception) {
            // Other exceptions, including the format error above, go to context.fail with their
            // message, or an empty one if none.
            context.fail(err.message ?: "")
        }
    }
}
