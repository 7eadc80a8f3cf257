/*
 * A zero-argument action picked by `branch`. Branch 0 ends the app's refresh and returns Unit.
 */
package app.tts.service

import android.content.Context
import tts.vocalizer.VocalizerApp

class AppSettingsAction(
    val app: VocalizerApp,
    val branch: Int,
) : () -> Any {
    override fun invoke(): Any = when (branch) {
        0 -> {
            app.endRefresh()
            Unit
        }
        else -> {
            // Any other branch returns the stored "detection/enhancement" flag, which is false
            // when the key is absent.
            val preferences = app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE)
            app.getSharedPreferences("sv_engine", Context.MODE_PRIVATE)
            preferences.getBoolean("detection/enhancement", false)
        }
    }
}
