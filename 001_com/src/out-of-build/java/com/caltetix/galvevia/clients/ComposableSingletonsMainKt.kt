/*
 * Builds the app's desktop window and passes a UiMode down to App through the globalUiMode
 * composition local. The window starts maximized and centered, with its size taken from windowData
 * for the default screen. Two listeners feed one shared mode state: an AWT resize listener tracks
 * the width, and a hidden Swing panel reacts when the window moves to another screen.
 */
package com.caltetix.galvevia.clients

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.SwingPanel
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

import com.caltetix.galvevia.clients.theme.UiMode
import com.caltetix.galvevia.clients.theme.globalUiMode

import java.awt.GraphicsEnvironment
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener

import javax.swing.JPanel

@Suppress("unused")
object ComposableSingletonsMainKt {
  val `appLambda`: @Composable () -> Unit =
    @Composable { ->
      App()
    }
  val `windowLambda`: @Composable ApplicationScope.() -> Unit =
    @Composable { ->
      val defaultConfiguration = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
      // Only the first part of windowData is used, as the window size.
      val (size,_) = windowData(defaultConfiguration)
      var state = rememberWindowState(
        androidx.compose.ui.window.WindowPlacement.Maximized,
        false,
        androidx.compose.ui.window.WindowPosition.Aligned(Alignment.Center),
        size
      )
      // Starts as NARROW until the window content first derives it from the width.
      var mode = remember { mutableStateOf<UiMode>(UiMode.NARROW) }
      // Keyed on the ApplicationScope, so the close handler stays the same reference across
      // recompositions.
      val exit = remember(this) { ::exitApplication }
      Window(
        onCloseRequest = exit,
        state = state,
        title = "GalveVia",
        content = @Composable { ->
          var width = remember { mutableStateOf<Dp>(window.getWidth().dp) }
          // The Unit key runs the effect once while the content stays composed, so only one resize
          // listener is added.
          LaunchedEffect(Unit) {
            window.addComponentListener(object : ComponentListener {
              override fun componentHidden(e: ComponentEvent?) { }
              override fun componentMoved(e: ComponentEvent?) { }
              override fun componentResized(e: ComponentEvent?) {
                val component = e?.getComponent()
                // Events without a component are ignored, so the last known width stays.
                if (e != null && component != null) {
                  width.value = component.getWidth().dp
                }
              }
              override fun componentShown(e: ComponentEvent?) { }
            })
          }
          // Runs on every recomposition, so each width the listener writes is mapped to a mode
          // again.
          mode.value = UiMode.fromDp((width.value))
          Column(Modifier.fillMaxSize()) {
            // The panel has zero size and is there only to receive the graphics configuration
            // change.
            SwingPanel(
              factory = {
                JPanel().apply {
                                      // AWT fires this property when the panel's graphics
                                      // configuration changes, such as when the window moves to
                                      // another screen.
                                      addPropertyChangeListener("graphicsConfiguration") {
                                          val config = window.getGraphicsConfiguration()
                                          val (newSize, _) = windowData(config)

                                          state.size = newSize
                                          state.position = androidx.compose.ui.window.WindowPosition.Aligned(Alignment.Center)

                                          // Recompute the UI mode from the window size after the screen changed
                                          mode.value = UiMode.fromDp((state.size.width))
                                      }
                                  }
              },
              modifier = Modifier.size(0.dp)
            )
            // Reading mode.value here makes a new mode recompose the provider and App below it.
            val value = mode.value
            CompositionLocalProvider(globalUiMode provides value, appLambda)
          }
        }
      )
    }
}
