package com.caltetix.galvevia.clients.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.caltetix.galvevia.clients.fmt
import com.caltetix.galvevia.common.ANSI
import com.caltetix.galvevia.common.ServerMonitorEvent
import com.caltetix.galvevia.common.Stream

@Composable
fun MonitorMessage(msg: ServerMonitorEvent.ITextEvent) {
    when (msg) {
        is ServerMonitorEvent.ApplicationEnd -> Text(
            "[" + msg.time.fmt() + "] Application finished " +
                    "with exit code ${msg.exitCode}.",
            fontStyle = FontStyle.Italic
        )

        is ServerMonitorEvent.ApplicationStart -> Text(
            "[" + msg.time.fmt() + "] Application started.",
            fontStyle = FontStyle.Italic
        )

        is ServerMonitorEvent.Message -> {
            // The packed option bits are turned into a set so each flag check below is a simple
            // lookup.
            val opts = ANSI.unpack(msg.options).toSet()
            val bold = if (opts.contains(ANSI.BOLD)) FontWeight.Bold else null
            val underline = if (opts.contains(ANSI.UNDERLINE)) TextDecoration.Underline else null
            // The first matching colour wins when several foreground flags are set, in the order
            // listed. With no flag, the surrounding content colour is kept.
            val fgColor = when {
                opts.contains(ANSI.FG_RED) -> Color.Red
                opts.contains(ANSI.FG_GREEN) -> Color.Green
                opts.contains(ANSI.FG_YELLOW) -> Color.Yellow
                opts.contains(ANSI.FG_BLUE) -> Color.Blue
                opts.contains(ANSI.FG_GRAY) -> Color.Gray
                else -> LocalContentColor.current
            }
            // Same first-match order as the foreground. With no flag there is no background
            // modifier at all.
            val bgColor = when {
                opts.contains(ANSI.BG_RED) -> Color.Red
                opts.contains(ANSI.BG_GREEN) -> Color.Green
                opts.contains(ANSI.BG_YELLOW) -> Color.Yellow
                opts.contains(ANSI.BG_BLUE) -> Color.Blue
                opts.contains(ANSI.BG_GRAY) -> Color.Gray
                else -> null
            }
            // The background comes before fillMaxWidth, so the colour spans the full row width
            // rather than just the text.
            Box((if (bgColor != null) Modifier.background(bgColor) else Modifier).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                Text(
                    "[${msg.timeStamp.fmt()}] " +
                            "[${if (msg.stream == Stream.STDOUT) 'O' else 'E'}] " + msg.message,
                    color = fgColor, fontWeight = bold, textDecoration = underline
                )
            }
        }
    }
}

@Composable
fun MonitorDialog(name: String, logs: List<ServerMonitorEvent.ITextEvent>, onClose: () -> Unit, onClear: () -> Unit) {
    // Autoscroll starts enabled.
    val scroll = remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // Keyed on both the toggle and the list, so it reruns whenever new logs arrive and jumps to
    // the end again when autoscroll is switched back on. The empty check stops it scrolling to
    // index -1.
    LaunchedEffect(scroll.value, logs) {
        if (scroll.value && logs.isNotEmpty())
            listState.animateScrollToItem(logs.size - 1)
    }

    // Without turning off the platform default width, fillMaxSize below would be capped to the
    // dialog's standard width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(tonalElevation = AlertDialogDefaults.TonalElevation, shape = AlertDialogDefaults.shape, modifier = Modifier.fillMaxSize().padding(16.dp)) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("Monitoring \"$name\"", fontWeight = FontWeight.Bold)

                MdListBox(listState, Modifier.background(Color.Black)) {
                    // Item keys come from the event ids, so ids must be unique within logs.
                    // Compose rejects duplicate keys in a lazy list.
                    items(logs, key = { it.id }) { msg ->
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            MonitorMessage(msg)
                        }
                    }
                }

                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Checkbox(scroll.value, onCheckedChange = { scroll.value = it })
                    Text("Autoscroll", Modifier.alignByBaseline().wrapContentHeight())
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = onClear) { Text("Clear") }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = Color.Red, contentColor = Color.Black)) {
                        Text(
                            "Close"
                        )
                    }
                }
            }
        }
    }
}
