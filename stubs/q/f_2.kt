// Adapter: the effect of collectIsPressedAsState (a library coroutine lambda) under a minified name: it
// keeps state true while a press on the source lasts.
package q

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class f_2(source: InteractionSource, state: MutableState<Any?>, completion: Any?) : G1.e_2<Any?, Any?, Any?> {
    private val block: suspend CoroutineScope.() -> Unit = {
        val presses = mutableListOf<PressInteraction.Press>()
        source.interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> presses.add(interaction)
                is PressInteraction.Release -> presses.remove(interaction.press)
                is PressInteraction.Cancel -> presses.remove(interaction.press)
            }
            state.value = presses.isNotEmpty()
        }
    }

    override fun i(p1: Any?, p2: Any?): Any? = H.p_2.uncheckedCast<(Any?, Any?) -> Any?>(block)(p1, p2)
}
