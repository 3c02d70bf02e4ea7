/*
 * Opens one window that closes the application, and sends each key event to the calculator state
 * through onPreviewKeyEvent, which runs before the window's content sees the event.
 */
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

internal object ComposableSingletonsMainKt {
  // Содержимое application { }: окно калькулятора фиксированного размера.
  val applicationContent: @Composable ApplicationScope.() -> Unit = {
    val calculator = CalculatorState()
    val windowState = rememberWindowState(width = 360.dp, height = 520.dp)
    Window(::exitApplication, windowState, title = "Калькулятор", resizable = false,
        onPreviewKeyEvent = calculator::onKeyEvent) {
      // The content gets the same CalculatorState instance that handles key events, so typed and
      // displayed values stay in one state.
      CalculatorApp(calculator)
    }
  }
}
