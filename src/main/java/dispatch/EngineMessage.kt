package dispatch

import android.util.Log
import com.nuance.android.vocalizer.VocalizerEngine
import java.util.concurrent.CountDownLatch

/**
 * A message for a legacy engine's thread. Kind 3 stops the engine [target] of the pack bridge
 * [arg]; kind 4 runs the task [target] and then counts down the latch [arg], even when it throws.
 */
class EngineMessage(private val target: Any?, private val kind: Int, private val arg: Any?) : Runnable {
    override fun run() {
        if (kind == 3) {
            try {
                (target as VocalizerEngine).stop()
            } catch (e: Throwable) {
                Log.w("Vocalizer", "Legacy engine-thread stop: $e")
            }
            return
        }
        try {
            @Suppress("UNCHECKED_CAST")
            (target as () -> Any?)()
        } finally {
            (arg as CountDownLatch).countDown()
        }
    }
}
