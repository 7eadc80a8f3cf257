package app.pcm

import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tts.vocalizer.TtsService
import tts.vocalizer.VocalizerApp

/** The service's idle stopper (SynthesisSession): busy while a request runs, idle 5 s after the last one ends. */
@RunWith(RobolectricTestRunner::class)
class IdleStopTest {
    @Test
    fun idleStopFollowsTheNewestRequest() {
        val app = ApplicationProvider.getApplicationContext<VocalizerApp>()
        val service = Robolectric.buildService(TtsService::class.java).create().get()
        val shown = { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size }
        val later = { seconds: Long -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)) }
        service.beginGeneration(1)
        assertEquals(1, shown())
        service.scheduleIdleStop(1)
        later(3)
        // A newer request before the stop runs keeps the service busy; the older stop does nothing.
        service.beginGeneration(2)
        service.scheduleIdleStop(1)
        later(6)
        assertEquals(1, shown())
        service.scheduleIdleStop(2)
        later(4)
        assertEquals(1, shown())
        later(2)
        assertEquals(0, shown())
    }
}
