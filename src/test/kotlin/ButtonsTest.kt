/*
 * Drives the calculator through its on-screen buttons in a Compose UI test, then checks that the
 * expected result text is shown.
 */
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class ButtonsTest {
    @Test
    fun clickingButtonsComputesLeftToRight() = runComposeUiTest {
        setContent { CalculatorApp(CalculatorState()) }
        // Evaluation runs left to right, so (7 + 8) × 3 = 45; operator precedence would give 31
        // and fail the check.
        listOf("7", "+", "8", "×", "3", "=").forEach { onNodeWithText(it).performClick() }
        onNodeWithText("45").assertExists()
    }
}
