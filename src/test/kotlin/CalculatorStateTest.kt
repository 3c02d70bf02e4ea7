/*
 * Exercises CalculatorState directly through press and onKeyEvent, checking display, accumulator
 * and pendingOp after scripted sequences. Most checks use a fresh state, but some keep one state
 * to check how input continues after a midway assertion.
 */
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class CalculatorStateTest {
    /**
     * apply returns the receiver, so display can be read right after the presses.
     */
    private fun CalculatorState.pressAll(vararg actions: String) = apply { actions.forEach { press(it) } }

    @Test
    fun enteringANumber() {
        assertEquals("12", CalculatorState().pressAll("0", "1", "2").display)
        // A second decimal point is expected to be ignored.
        assertEquals("1.5", CalculatorState().pressAll("1", ".", "5", ".").display)
        assertEquals("0.5", CalculatorState().pressAll("2", "+", ".", "5").display)
        // The sixteenth digit is expected to be dropped, capping entry at 15 characters.
        assertEquals("9".repeat(15), CalculatorState().pressAll(*Array(16) { "9" }).display)
    }

    @Test
    fun arithmeticChainsLeftToRight() {
        // × first applies the pending +, so 5 shows before 4 is typed; then 5 × 4 = 20.
        val calculator = CalculatorState().pressAll("2", "+", "3", "×")
        assertEquals("5", calculator.display)
        assertEquals("20", calculator.pressAll("4", "=").display)
        // The later operator replaces the earlier one, giving 9 − 3.
        assertEquals("6", CalculatorState().pressAll("9", "+", "−", "3", "=").display)
        assertEquals("5", CalculatorState().pressAll("2", ".", "5", "×", "2", "=").display)
        assertEquals("0.25", CalculatorState().pressAll("1", "÷", "4", "=").display)
        // 5 − 8 = -3, then × 0 must display "0".
        assertEquals("0", CalculatorState().pressAll("5", "−", "8", "×", "0", "=").display)
    }

    @Test
    fun divisionByZeroShowsErrorAndStartsOver() {
        assertEquals("Error", CalculatorState().pressAll("1", "÷", "0", "=").display)
        assertEquals("8", CalculatorState().pressAll("1", "÷", "0", "=", "7", "+", "1", "=").display)
        // An operator after dividing by zero shows Error rather than a number.
        val chained = CalculatorState().pressAll("1", "÷", "0", "×")
        assertEquals("Error", chained.display)
        // After the error, + 2 = gives 2, so no earlier value is carried into the sum.
        assertEquals("2", chained.pressAll("+", "2", "=").display)
        assertEquals("7", CalculatorState().pressAll("1", "÷", "0", "×", "5", "+", "2", "=").display)
    }

    @Test
    fun correcting() {
        val cleared = CalculatorState().pressAll("1", "+", "2", "C")
        assertEquals("0", cleared.display)
        assertNull(cleared.accumulator)
        assertNull(cleared.pendingOp)
        assertEquals("3", cleared.pressAll("3", "=").display)
        assertEquals("1", CalculatorState().pressAll("1", "2", "⌫").display)
        assertEquals("0", CalculatorState().pressAll("7", "⌫").display)
        // With the 5 erased, × replaces +, giving 2 × 3 = 6.
        assertEquals("6", CalculatorState().pressAll("2", "+", "5", "⌫", "×", "3", "=").display)
        // Backspace right after an operator drops that operator, so = returns 5.
        val dropped = CalculatorState().pressAll("5", "+", "⌫")
        assertNull(dropped.pendingOp)
        assertEquals("5", dropped.pressAll("=").display)
    }

    @OptIn(InternalComposeUiApi::class) // Compose builds a desktop KeyEvent without a window only through this factory
    @Test
    fun keyboard() {
        fun key(key: Key, shift: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) =
            KeyEvent(key, type, isShiftPressed = shift)

        val calculator = CalculatorState()
        // Shift with Equals acts as +, and Comma acts as a decimal point.
        listOf(key(Key.Nine), key(Key.Equals, shift = true), key(Key.One), key(Key.Comma), key(Key.Five))
            .forEach { calculator.onKeyEvent(it) }
        assertEquals("1.5", calculator.display)
        calculator.onKeyEvent(key(Key.Enter))
        assertEquals("10.5", calculator.display)
        // Key-up events and unmapped keys return false and leave the display unchanged.
        assertFalse(calculator.onKeyEvent(key(Key.Three, type = KeyEventType.KeyUp)))
        assertFalse(calculator.onKeyEvent(key(Key.A)))
        assertEquals("10.5", calculator.display)
        calculator.onKeyEvent(key(Key.Escape))
        assertEquals("0", calculator.display)
    }
}
