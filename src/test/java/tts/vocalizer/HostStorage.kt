package tts.vocalizer

import android.os.Environment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment

/**
 * The device's answer to "may this app manage all files?": no. Robolectric's Environment has no
 * external storage volume to ask, so without this shadow the question throws.
 */
@Implements(Environment::class)
class HostStorage : ShadowEnvironment() {
    companion object {
        @JvmStatic
        @Implementation
        fun isExternalStorageManager(): Boolean = false
    }
}

/**
 * The system's part of binding VoiceProbeService (its own process on a device): the service is
 * created and whoever binds it gets its binder. Robolectric hands a binding nothing otherwise.
 */
fun bindProbeService(app: android.app.Application) = org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
    android.content.ComponentName(app, tts.vocalizer.voice.VoiceProbeService::class.java),
    org.robolectric.Robolectric.buildService(tts.vocalizer.voice.VoiceProbeService::class.java).create().get().onBind(null),
)
