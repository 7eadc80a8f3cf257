package app.tts.service

import android.content.Context
import tts.vocalizer.VocalizerApp

/**
 * The language model manager's state listener: kind 0 stores whether the model detector is on as
 * "detection/enhancement", the flag AppSettingsAction(app, 1) reads back at the next start.
 */
class SettingsCallback(val app: VocalizerApp, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        app.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("detection/enhancement", enabled).apply()
    }
}
