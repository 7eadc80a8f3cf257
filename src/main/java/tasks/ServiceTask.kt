package tasks

import app.pcm.SessionReleaseTask
import java.util.concurrent.TimeUnit
import tts.vocalizer.TtsService
import tts.vocalizer.engine.EngineBridge

/**
 * The service's small tasks: kind 11 releases an engine bridge, kind 12 prepares the default voice
 * once the voice registry is restored, kind 13 runs an idle timeout.
 */
class ServiceTask(val kind: Int, val arg: Any) : Runnable {
    override fun run() {
        when (kind) {
            11 -> (arg as EngineBridge).release()
            12 -> {
                val service = arg as TtsService
                // The application counts the latch down once its registry is read.
                if (!TtsService.app().repo().loadedLatch.await(10, TimeUnit.SECONDS)) return
                app.langid.VoiceSelector.selectDefaultVoice(TtsService.snapshot())?.let(service::prewarmVoice)
            }
            else -> (arg as SessionReleaseTask).invoke()
        }
    }
}
