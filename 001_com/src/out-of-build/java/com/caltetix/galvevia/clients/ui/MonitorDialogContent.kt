/*
 * Renders a dialog body that shows the log lines for a named monitor. A title comes first, then
 * either an italic placeholder when there are no logs or a monospaced scrolling list, and then
 * Clear and Close buttons. The caller owns the list scroll state, the auto-follow flag and both
 * callbacks, and passes them in.
 */
package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.caltetix.galvevia.clients.makeMonospaced

@Composable
private fun MonitorDialogContent(name: String, 
								 logs: List<String>,
								 state: LazyListState,
								 autoFollow: MutableState<Boolean>,
								 onClear: () -> Unit,
								 onClose: () -> Unit) {
	Column(modifier=Modifier.padding(8.dp),
		   verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
		Text(text = "Monitor for $name",
			style = MaterialTheme.typography.headlineMedium,
			modifier = Modifier.align(Alignment.CenterHorizontally))

		Spacer(Modifier.height(10.dp))

		if (logs.isEmpty()) {
			// The outer box takes the column's leftover height, which keeps the button row at the
			// bottom. The inner box fills the top third of that space, and the placeholder is
			// centred there.
			Box(Modifier.weight(1f)) {
				Box(Modifier.fillMaxHeight(0.33f).fillMaxWidth()) {
					Text(
						modifier = Modifier.align(Alignment.Center),
						text = "No monitor logs.",
						fontStyle = FontStyle.Italic,
					)
				}
			}
		} else {
			// Providing the monospaced style through the composition local makes every Text in the
			// list inherit it without setting a style on each one.
			CompositionLocalProvider(
				LocalTextStyle provides LocalTextStyle.current.makeMonospaced()
			) {
				MonitorLogList(state, logs, autoFollow)
			}
		}

		Spacer(Modifier.height(10.dp))

		Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
			// Equal 0.5 weights split the row's width evenly between the two buttons, on either
			// side of the 10dp gap.
			Button(modifier=Modifier.weight(0.5f), onClick=onClear) { Text("Clear") }
			Spacer(Modifier.width(10.dp))
			Button(modifier=Modifier.weight(0.5f), onClick=onClose) { Text("Close") }
		}
	}
}

@Composable
private fun ColumnScope.MonitorLogList(state: LazyListState, logs: List<String>, autoFollow: MutableState<Boolean>) {
	// The scroll position lives in the caller's state, so it survives recomposition and the caller
	// can scroll the list.
	LazyColumn(modifier=Modifier.weight(1f), state=state) {
		// Each log string becomes one full-width row whose height wraps to its text.
		items(logs) { Text(it, modifier=Modifier.wrapContentHeight().fillMaxWidth()) }
	}
}
