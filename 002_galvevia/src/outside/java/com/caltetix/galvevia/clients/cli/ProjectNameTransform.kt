/*
 * Converts an option value of the form owner/project into a project name. It first applies the
 * wrapped option's conversion, then splits on slashes. Usage errors from that conversion get a
 * parameter name; other errors become Clikt failures.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import com.github.ajalt.clikt.parameters.options.longestName
import kotlin.text.split

class ProjectNameTransform(private val convertOption: OptionWithValues<String, String, String>) : (OptionCallTransformContext, String) -> CLI.Commands.Project.ProjectName? {
    override fun invoke(context: OptionCallTransformContext, input: String): CLI.Commands.Project.ProjectName? {
        return try {
            val raw = convertOption.transformValue(context, input)

            with(context) {
                val lst = raw.split('/')
                // Exactly one slash is required: "team/app" gives ("team", "app"), while "app" or
                // "a/b/c" split into one or three parts and are rejected.
                if (lst.size != 2) throw IllegalArgumentException("Invalid format (expected [user]/[project])")
                CLI.Commands.Project.ProjectName(lst[0], lst[1])
            }
        } catch (err: UsageError) {
            err.apply {
                // Keeps an existing name, else uses the non-empty context name, else the option's
                // longest name.
                paramName = paramName ?: context.name.takeUnless { it.isEmpty() } ?: context.option.longestName()
            }
            throw err
        } catch (err: Exception) {
            context.fail(err.message ?: "")
        }
    }
}
