package callbacks

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.paneTitle

/** Kind 1: a settings page's semantics, its title as the pane title that accessibility services announce. */
class TextLambda(private val text: String, private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        (p1 as SemanticsPropertyReceiver).paneTitle = text
        return Unit
    }
}
