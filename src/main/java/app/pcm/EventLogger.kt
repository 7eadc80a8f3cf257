/*
 * Reports an event to DiagnosticLog and, when an error is given, also logs it as an Android
 * warning.
 */
package app.pcm

import android.util.Log

internal class EventLogger : (String, String, Throwable?) -> Unit {
    override fun invoke(event: String, details: String, error: Throwable?) {
        DiagnosticLog.logEvent(event, details)
        if (error != null) {
            Log.w("Vocalizer", "BET1 32位工作进程不可用或语音资源不兼容", error)
        }
    }
}
