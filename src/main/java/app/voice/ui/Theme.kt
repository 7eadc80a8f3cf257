package app.voice.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

private val colorSchemes = ThemeColorSchemes(E.U_2(lightColorScheme()), E.U_2(darkColorScheme()))

/**
 * The app's Material theme around [content]: light or dark by the stored theme mode (following the
 * system unless set), whose store is handed down as [UiLocals.CURRENT] so that the general-settings
 * page changes the same state. The content may return a value, as the compiled-form callers' lambdas do.
 */
@Composable
fun ApplyTheme(content: @Composable () -> Any?) {
    val context = LocalContext.current
    val store = remember { SettingsStore(context) }
    val dark = when (store.themeMode.value as ThemeMode) {
        ThemeMode.LIGHT -> false
        ThemeMode.DARK -> true
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    CompositionLocalProvider(UiLocals.CURRENT.local provides store) {
        MaterialTheme(colorScheme = (if (dark) colorSchemes.dark else colorSchemes.light).scheme) { content() }
    }
}
