/*
 * A callback that ignores its one argument, refreshes the app's language enhancement, then runs
 * onDone.
 */
package app.voice.ui

import tts.vocalizer.VocalizerApp

class AppRefreshCallback(
    private val app: VocalizerApp,
    private val onDone: () -> Unit,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        app.updateLanguageEnhancement()
        onDone()
    }
}
