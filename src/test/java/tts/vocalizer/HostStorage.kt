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
