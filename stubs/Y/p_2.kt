// Adapter: androidx.compose.ui.focus.FocusRequester under a minified name (b: requestFocus).
package Y

import androidx.compose.ui.focus.FocusRequester

class p_2(val requester: FocusRequester = FocusRequester()) {
    fun b() = requester.requestFocus()
}
