/*
 * Starts the desktop app: it sets macOS application properties, starts crash reporting, then opens
 * one window that hosts App(). The window's key handler watches for the paste shortcut and passes
 * non-blank clipboard text to IncomingText. Started with a sign-in link, it hands the link to the
 * account; started with other text, it first opens the capture window with that text.
 */
package xyz.velmelix.memo


import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import xyz.velmelix.memo.core.telemetry.startCrashReporting
import xyz.velmelix.memo.feature.account.SignInLinks
import xyz.velmelix.memo.feature.adding.IncomingText

fun main(args: Array<String>) {
  // macOS: give the app its own name where it surfaces, such as the Dock and the menu-bar title.
  System.setProperty("apple.awt.application.name", "Aprenzo")
  // macOS: force the dark window appearance.
  System.setProperty("apple.awt.application.appearance", "NSAppearanceNameDarkAqua")
  // Called before application{}, so it runs ahead of any window or composition.
  startCrashReporting()
  val text = args.joinToString(" ").trim()
  val captured = text.takeUnless { it.isEmpty() || SignInLinks.open(it) }
  application {
    // Save closes the capture window and the app; Save and open goes on to the main window.
    var capture by remember { mutableStateOf(captured) }
    capture?.let { current ->
      Window(onCloseRequest = ::exitApplication, title = "") {
        CaptureApp(text = current, source = null, onClose = ::exitApplication, onOpenApp = { capture = null })
      }
      return@application
    }
    Window(
        onCloseRequest = ::exitApplication,
        title = "",
        // Catch Cmd/Ctrl+V at the window level: where the clipboard holds non-blank text, hand it
        // to the Adding flow. Returning false leaves the key event unconsumed.
        onKeyEvent = ::pasteOutsideTextField,
    ) {
      App()
    }
  }
}

private fun pasteOutsideTextField(event: KeyEvent): Boolean {
  // Only KeyDown counts, so one press and its KeyUp offer the text once; accepting Ctrl or Meta
  // covers both Ctrl+V and Cmd+V.
  val isPaste =
      event.type == KeyEventType.KeyDown &&
          event.key == Key.V &&
          (event.isCtrlPressed || event.isMetaPressed)
  if (!isPaste) return false
  // Text flavor only; any failure while reading the clipboard leaves the key event unconsumed.
  val text =
      runCatching {
            java.awt.Toolkit.getDefaultToolkit()
                .systemClipboard
                .getData(java.awt.datatransfer.DataFlavor.stringFlavor) as? String
          }
          .getOrNull()
  // A null here means the clipboard held no text or could not be read; blank text such as "  " is
  // also passed over.
  if (text.isNullOrBlank()) return false
  IncomingText.offer(text)
  // Returning true consumes the event, so it does not propagate further.
  return true
}
