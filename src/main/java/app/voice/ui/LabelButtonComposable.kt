package app.voice.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button label content; the last case labels the "remove" text button. */
class LabelButtonComposable(private val label: String, private val caseIndex: Int) {
    @Composable
    operator fun invoke(scope: RowScope) = when (caseIndex) {
        0 -> Text(label)
        1 -> Text(label)
        else -> Text("移除" + label)
    }
}
