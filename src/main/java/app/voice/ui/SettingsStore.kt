package app.voice.ui

import android.content.Context
import android.content.SharedPreferences

class SettingsStore(context: Context) {

    val prefs: t0.q0_2 = t0.q0_2()

    val themeMode: H.i0_2

    init {
        prefs.a = context.getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE)
        val string = (prefs.a as SharedPreferences).getString("ui/theme_mode", null)
        // Read once at construction; a missing key passes null to ThemeMode.findById.
        themeMode = H.d_2.J(ThemeMode.findById(string), H.V_2.i)
    }
}
