/*
 * Runs a desktop calculator window in which key presses (via keyToAction) and button clicks (via
 * their labels) produce the same action strings for the calculator's press method, and the UI
 * redraws from its display text. InputBufferCalculatorState holds the typed number as text, a
 * pending left operand and operator, and a flag saying whether the next digit replaces the buffer.
 * Each handled action ends by copying the buffer into observable display state. Arithmetic goes
 * through applyOperation, and formatNumber renders results, turning NaN or infinity into "Error".
 */
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.darkColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import kotlin.math.abs
import kotlin.math.floor

// Minimal calculator-style Compose app using a dark theme and an input buffer.
private const val CLEAR = "C"
private const val EQUALS = "="
private const val BACKSPACE = "⌫"
private const val DOT = "."
/**
 * These glyphs are both the button labels and the action strings press matches on, so MINUS, TIMES
 * and DIVIDE are Unicode signs rather than ASCII, and keyToAction must emit exactly these values.
 */
private const val MINUS = "−"
private const val PLUS = "+"
private const val TIMES = "×"
private const val DIVIDE = "÷"

/**
 * Caps only digits appended to the buffer; a dot and formatted results are not checked against it,
 * so longer text can reach the display, where it is ellipsized.
 */
internal const val MAX_DISPLAY_LENGTH = 15
private val BackgroundColor = Color(0xFF1C1C1E)
private val DisplayColor = Color(0xFF2C2C2E)
private val DigitColor = Color(0xFF3A3A3C)
/**
 * OperatorColor, UtilityColor and EqualsColor also act as markers: CalculatorButton compares a
 * button's background against them to pick TextOnBright.
 */
private val OperatorColor = Color(0xFFFF9F0A)
private val UtilityColor = Color(0xFFA5A5A5)
private val EqualsColor = Color(0xFF34C759)
private val TextOnDark = Color(0xFFFFFFFF)
private val TextOnBright = Color(0xFF111111)


fun main() = application {
    // remember keeps one calculator instance across recompositions of the application scope.
    val calculator = remember { CalculatorState() }
    Window(
        onCloseRequest = ::exitApplication,
        title = "Cal",
        state = rememberWindowState(
            width = 460.dp,
            height = 612.dp
        ),
        resizable = true,
        onPreviewKeyEvent = { event ->
            // Only key presses are mapped to calculator actions
            val action = if (event.type == KeyEventType.KeyDown) keyToAction(event) else null
            if (action != null) {
                // Returning true consumes the event; key releases and unmapped keys return false
                // so they pass through.
                calculator.press(action)
                true
            } else {
                false
            }
        }
    ) {
        CalculatorApp(calculator)
    }
}

/**
 * Implements immediate left-to-right evaluation: operators apply in the order pressed, with no
 * precedence.
 */
class InputBufferCalculatorState {
    /**
     * Compose state, written only by updateDisplay, so readers such as DisplayPanel recompose
     * after each handled action.
     */
    var displayValue by mutableStateOf("0")
        private set

    val display: String
        get() = displayValue

    private var input: String = "0"

    private var previousValue: Double? = null
    private var operator: String? = null

    // Set after an operator or result is shown, so the next digit starts a new number
    private var startNewInput = false

    fun press(action: String) {
        when (action) {
            in "0".."9" -> handleDigit(action)
            DOT -> handleDecimal()
            CLEAR -> clear()
            EQUALS -> evaluate()
            BACKSPACE -> backspace()
            PLUS, MINUS, TIMES, DIVIDE -> setOperator(action)
            else -> Unit
        }
    }

    private fun handleDigit(digit: String) {
        // A lone "0" is replaced rather than extended, so typing 0 then 7 gives "7", not "07";
        // "0." is not "0", so 0.5 can still be typed.
        if (input == "0" || startNewInput) {
            input = digit
            startNewInput = false
        } else if (input.length >= MAX_DISPLAY_LENGTH) {
            return
        } else {
            input += digit
        }
        updateDisplay()
    }

    private fun handleDecimal() {
        // After an operator or a result, a dot starts a fresh "0." instead of extending the shown
        // value.
        if (startNewInput) {
            input = "0"
            startNewInput = false
        }
        if (!input.contains(".")) {
            if (input.isEmpty()) input = "0"
            input += "."
            updateDisplay()
        }
    }

    private fun clear() {
        input = "0"
        previousValue = null
        operator = null
        startNewInput = false
        updateDisplay()
    }

    private fun backspace() {
        // Input never becomes empty; deleting the last character, or a character of "Error", falls
        // back to "0".
        input = if (input.length > 1 && input != "Error") input.dropLast(1) else "0"
        updateDisplay()
    }

    /**
     * The first operator stores the typed number as the left operand. Later, if a new number was
     * typed, the pending operation runs first, so 2 + 3 × shows 5 with × pending. If no number was
     * typed, the press only swaps the operator.
     */
    private fun setOperator(op: String) {
        // Non-numeric input such as "Error" makes the press a no-op.
        val current = input.toDoubleOrNull() ?: return
        if (previousValue == null) {
            previousValue = current
        } else if (!startNewInput) {
            compute()
        }
        // Assigned after compute so that the chained step uses the previously pending operator.
        operator = op
        // Shows the left operand; startNewInput makes the next digit replace it.
        input = previousValue?.let { formatNumber(it) } ?: "0"
        startNewInput = true
        updateDisplay()
    }

    /**
     * Example: 8 ÷ 2 = computes applyOperation(8.0, ÷, 2.0) = 4.0 and shows "4".
     */
    private fun evaluate() {
        // Without a pending operation, equals does nothing.
        if (previousValue == null || operator == null) return
        val current = input.toDoubleOrNull() ?: return
        previousValue = applyOperation(previousValue!!, operator!!, current)
        operator = null
        input = previousValue?.let { formatNumber(it) } ?: "0"
        // Because the operand is cleared, a repeated = does nothing, and the next operator reads
        // the shown result from input as its new left operand.
        previousValue = null
        startNewInput = true
        updateDisplay()
    }

    /**
     * Unlike evaluate, keeps previousValue as the running total and leaves the operator and
     * startNewInput to setOperator.
     */
    private fun compute() {
        if (previousValue == null) return
        val current = input.toDoubleOrNull() ?: return
        previousValue = applyOperation(previousValue!!, operator ?: return, current)
        input = previousValue?.let { formatNumber(it) } ?: "0"
    }

    private fun updateDisplay() {
        displayValue = input
    }
}

@Composable
fun CalculatorApp(calculator: CalculatorState) {
    MaterialTheme(colors = darkColors(background = BackgroundColor)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(BackgroundColor)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Reading display here makes this composable recompose whenever the calculator updates
            // its display state.
            DisplayPanel(text = calculator.display)
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Each of the five button rows takes weight(1f), sharing the height left below the
                // display equally.
                GridRow(labels = listOf("7", "8", "9", DIVIDE), calculator = calculator, modifier = Modifier.weight(1f))
                GridRow(labels = listOf("4", "5", "6", TIMES), calculator = calculator, modifier = Modifier.weight(1f))
                GridRow(labels = listOf("1", "2", "3", MINUS), calculator = calculator, modifier = Modifier.weight(1f))
                GridRow(labels = listOf("0", DOT, BACKSPACE, PLUS), calculator = calculator, modifier = Modifier.weight(1f))
                // Clear and equals share the last row, each half its width.
                Row(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    CalculatorButton(
                        label = CLEAR,
                        background = UtilityColor,
                        calculator = calculator,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                    CalculatorButton(
                        label = EQUALS,
                        background = EqualsColor,
                        calculator = calculator,
                        modifier = Modifier.weight(1f).fillMaxHeight()
                    )
                }
            }
        }
    }
}

@Composable
private fun DisplayPanel(text: String) {
    // Fixed height keeps the grid layout stable as text length changes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(DisplayColor)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.CenterEnd
    ) {
        // A single end-aligned line; text too long for the panel is cut with an ellipsis instead
        // of wrapping.
        Text(
            text = text,
            color = TextOnDark,
            fontSize = 38.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
    }
}

@Composable
private fun GridRow(labels: List<String>, calculator: CalculatorState, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        labels.forEach { label ->
            val isOperator = label == PLUS || label == MINUS || label == TIMES || label == DIVIDE
            CalculatorButton(
                label = label,
                background = if (isOperator) OperatorColor else DigitColor,
                calculator = calculator,
                modifier = Modifier.weight(1f).fillMaxHeight()
            )
        }
    }
}

@Composable
private fun CalculatorButton(
    label: String,
    background: Color,
    calculator: CalculatorState,
    modifier: Modifier = Modifier
) {
    // Colour equality decides the text colour, so a background sharing a value with one of these
    // three also gets dark text.
    val textColor = when (background) {
        OperatorColor, UtilityColor, EqualsColor -> TextOnBright
        else -> TextOnDark
    }

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(background)
            .clickable { calculator.press(label) },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = textColor,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Whole values under 1e15 in magnitude print without a fraction: 12.0 gives "12". Others use
 * Double.toString: 0.1 + 0.2 gives "0.30000000000000004" and 1e15 gives "1.0E15".
 */
internal fun formatNumber(value: Double): String {
    if (value.isNaN() || value.isInfinite()) return "Error"
    // Double equality treats 0.0 and -0.0 as equal, so both zeros become 0.0.
    val stable = if (value == -0.0) 0.0 else value
    return if (stable == floor(stable) && abs(stable) < 1e15) {
        stable.toLong().toString()
    } else {
        stable.toString()
    }
}

/**
 * Division by zero yields infinity or NaN, which formatNumber shows as "Error"; an unrecognized
 * operator returns b unchanged.
 */
internal fun applyOperation(a: Double, op: String, b: Double): Double = when (op) {
    PLUS -> a + b
    MINUS -> a - b
    TIMES -> a * b
    DIVIDE -> a / b
    else -> b
}

internal fun keyToAction(event: KeyEvent): String? {
    return when (event.key) {
        Key.Zero, Key.NumPad0 -> "0"
        Key.One, Key.NumPad1 -> "1"
        Key.Two, Key.NumPad2 -> "2"
        Key.Three, Key.NumPad3 -> "3"
        Key.Four, Key.NumPad4 -> "4"
        Key.Five, Key.NumPad5 -> "5"
        Key.Six, Key.NumPad6 -> "6"
        Key.Seven, Key.NumPad7 -> "7"
        Key.Eight, Key.NumPad8 -> "8"
        Key.Nine, Key.NumPad9 -> "9"
        Key.Plus, Key.NumPadAdd -> PLUS
        Key.Minus, Key.NumPadSubtract -> MINUS
        Key.Multiply, Key.NumPadMultiply -> TIMES
        Key.Slash, Key.NumPadDivide -> DIVIDE
        Key.NumPadDot, Key.Period -> DOT
        // Comma is also accepted as a decimal separator.
        Key.Comma -> DOT
        // Shift with the equals key yields plus; unshifted, it evaluates.
        Key.Equals -> if (event.isShiftPressed) PLUS else EQUALS
        Key.Enter, Key.NumPadEnter -> EQUALS
        Key.Backspace -> BACKSPACE
        // Escape and Delete both reset everything; Backspace removes only the last character.
        Key.Escape, Key.Delete -> CLEAR
        else -> null
    }
}
