package views

import androidx.compose.runtime.MutableState
import android.view.View

/**
 * A step posted to a classic view of the settings screen. Kind 9: the view (the general-settings
 * button) takes the focus back and the flag that asked for it is cleared.
 */
class ViewAction(private val view: View, private val kind: Int, private val state: MutableState<Any?>) : Runnable {
    override fun run() {
        view.requestFocus()
        state.value = false
    }
}
