import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type

/**
 * Состояние калькулятора.
 *
 * Любое изменение происходит только в [press], который вызывает
 * в том числе обработчик физической клавиатуры.
 */
class CalculatorState {
    var display by mutableStateOf("0")
        private set
    var accumulator by mutableStateOf<Double?>(null)
        private set
    var pendingOp by mutableStateOf<String?>(null)
        private set

    /** Следующее нажатие цифры начинает новое число (после = или оператора). */
    var freshInput by mutableStateOf(true)
        private set

    /**
     * Перехват физической клавиатуры на уровне окна.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down counts, so each keystroke presses once; returning false lets unmapped keys
        // pass on to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        val action = keyToAction(event) ?: return false
        press(action)
        return true
    }

    fun press(action: String) {
        when (action) {
            "+", "−", "×", "÷" -> {
                if (display == "Error") { accumulator = null; display = "0" }
                val current = display.toDoubleOrNull() ?: 0.0
                val op = pendingOp
                // A second operator after a typed operand evaluates the pending one first: 2 + 3 ×
                // shows 5 with × pending. Pressed twice in a row, or after ⌫ has emptied the operand,
                // the operator is just replaced and the left operand kept.
                if (op != null && !freshInput) {
                    val acc = accumulator ?: current
                    val result = applyOperation(acc, op, current)
                    display = formatNumber(result)
                    // An "Error" result leaves no accumulator, so the next operator starts from
                    // the reset display.
                    accumulator = if (display == "Error") null else result
                } else if (op == null || accumulator == null) {
                    accumulator = current
                }
                pendingOp = action
                freshInput = true
            }
            "=" -> {
                val current = display.toDoubleOrNull()
                val op = pendingOp
                val acc = accumulator
                // Without all three values the display stays, but the pending operation is still
                // dropped.
                if (current != null && op != null && acc != null) {
                    display = formatNumber(applyOperation(acc, op, current))
                }
                accumulator = null
                pendingOp = null
                freshInput = true
            }
            "C" -> {
                display = "0"
                accumulator = null
                pendingOp = null
                freshInput = true
            }
            "⌫" -> {
                if (freshInput) {
                    // После "=" или оператора BACKSPACE сбрасывает операцию,
                    // а не лезет в отображение — пользователь всё ещё "в процессе
                    // ввода" ещё не начатого второго операнда.
                    accumulator = null
                    pendingOp = null
                } else if (display.length > 1) {
                    display = display.dropLast(1)
                } else {
                    display = "0"
                    freshInput = true
                }
            }
            "." -> {
                if (display == "Error") return
                if (freshInput) {
                    display = "0."
                    freshInput = false
                } else if (!display.contains(".")) {
                    display += "."
                }
            }
            else -> { // цифра
                if (display == "Error") {
                    pendingOp = null
                    display = action
                    freshInput = false
                } else if (freshInput) {
                    display = action
                    freshInput = false
                } else if (display == "0") {
                    display = action
                } else if (display.length < MAX_DISPLAY_LENGTH) {
                    display += action
                }
            }
        }
    }
}
