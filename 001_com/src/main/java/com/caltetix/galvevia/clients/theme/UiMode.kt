/*
 * Sorts a layout width into a UI mode by comparing it with each mode's minimum width.
 */
package com.caltetix.galvevia.clients.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

enum class UiMode(val minWidth: Dp){
    MOBILE(0.dp), NARROW(0.dp),
    WIDE(2000.dp);

    companion object {
        /**
         * For example, 600.dp is below 2000.dp and gives NARROW, while 2000.dp itself gives WIDE.
         */
        fun fromDp(width: Dp) = when {
            width < NARROW.minWidth -> MOBILE
            width < WIDE.minWidth -> NARROW
            else -> WIDE
        }
    }
}
