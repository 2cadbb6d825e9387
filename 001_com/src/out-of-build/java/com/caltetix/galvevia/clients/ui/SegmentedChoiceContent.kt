/*
 * Renders a two-option segmented control for Local versus Public. Selection mirrors isPublic, and
 * a click only reports the chosen value through toggle. The caller must update isPublic and
 * recompose for the highlight to move.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SegmentedChoiceContent(private val isPublic: Boolean, private val toggle: (Boolean) -> Unit): @Composable SingleChoiceSegmentedButtonRowScope.() -> Unit {
    @Composable override fun invoke(scope: SingleChoiceSegmentedButtonRowScope) {
        // Index 0 of count 2 gives the leading-end shape; Local shows as selected whenever
        // isPublic is false.
        scope.SegmentedButton (
            selected = !isPublic,
            onClick = { toggle(false) },
            shape = SegmentedButtonDefaults.itemShape(
                index = 0,
                count = 2,
            ),
            label = { Text("Local") }
        )
        // Index 1 of count 2 gives the trailing-end shape for Public.
        scope.SegmentedButton (
            selected = isPublic,
            onClick = { toggle(true) },
            shape = SegmentedButtonDefaults.itemShape(
                index = 1,
                count = 2,
            ),
            label = { Text("Public") }
        )
    }
}
