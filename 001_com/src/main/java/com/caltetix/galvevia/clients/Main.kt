package com.caltetix.galvevia.clients

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.caltetix.galvevia.clients.theme.GlobalUiMode
import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.clients.ui.RootView
import java.awt.GraphicsConfiguration
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

/**
 * Given a graphics configuration, which defines a monitor, this function extracts the available window places size and positin
 */
fun windowData(config: GraphicsConfiguration): Pair<DpSize, DpOffset> {
    val winSize = config.bounds
    val insets = Toolkit.getDefaultToolkit().getScreenInsets(config)

    // Remove the taskbar and panel insets so the window covers only the usable area.
    val width = winSize.width - insets.left - insets.right
    val height = winSize.height - insets.top - insets.bottom
    // Bounds and insets are already in scaled (user-space) units, which are the units of a Compose
    // window's dp size and position; e.g. 2560 pixels at scale 2.0 come as 1280.
    val dpSize = DpSize(width.dp, height.dp)
    // Place the window just past the left and top insets.
    val dpPos = DpOffset(insets.left.dp, insets.top.dp)

    return dpSize to dpPos
}

/**
 * Main entry point of the client application.
 * Sets up the main window and initializes the GalveVia Compose UI.
 */
fun main() = application {
    // Only the default screen is measured, so the window opens filling that screen's usable area.
    val data = windowData(GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration)

    val state = rememberWindowState(
        size = data.first,
        position = WindowPosition(data.second.x, data.second.y)
    )

    Window(
        onCloseRequest = ::exitApplication,
        title = "GalveVia",
        state = state
    ) {
        GalveVia()
    }
}

/**
 * The client's content: creates the process-wide providers and the client once, and shows the root
 * view in the app's theme, with the UI mode that fits the window's width.
 */
@Composable
fun GalveVia() {
    val auth = remember { AuthProvider.construct() }
    remember { SnackProvider.construct() }
    val client = remember { Client.construct(auth) }

    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            BoxWithConstraints {
                CompositionLocalProvider(GlobalUiMode provides UiMode.fromDp(maxWidth)) {
                    RootView(auth, client)
                }
            }
        }
    }
}
