/*
 * Validates an optional option value. Null always passes, and any other value is checked as a
 * color string, with the stored message as the failure text.
 */
package com.caltetix.galvevia.clients.cli

import com.github.ajalt.clikt.parameters.options.OptionTransformContext

internal class AddVersionColorCheck(private val message: String): (
        OptionTransformContext, Any?,
) -> Unit {
    // Accepts only '#' followed by six uppercase hex digits.
    override fun invoke(context: OptionTransformContext, value: Any?) {
        if (value != null) {
            // For example, #1A2B3C passes, #1a2b3c fails on lowercase, and #FFF fails on length. A
            // non-String value throws at the cast.
            if (!with(value as String) { length == 7 && get(0) == '#' && drop(1).all {
                it.isDigit() || it in "ABCDEF" } } ) {
                context.fail(message)
            }
        }
    }
}
