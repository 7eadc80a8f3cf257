package app.voice.ui

import androidx.compose.runtime.staticCompositionLocalOf

/** Values the settings screen hands down its tree: [CURRENT] is the settings store that the theme reads. */
object UiLocals {
    @JvmField val CURRENT = H.y_2(staticCompositionLocalOf { null })
}
