package app.lifecycle

import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Kind 1: the settings screen's lifecycle observer; [task] (the app's work when the screen comes
 * back) is posted when the activity resumes and withdrawn when it pauses.
 */
class HandlerObserver(private val handler: Handler, private val kind: Int, private val task: Runnable) : b.g_2 {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> handler.post(task)
            Lifecycle.Event.ON_PAUSE -> handler.removeCallbacks(task)
            else -> Unit
        }
    }
}
