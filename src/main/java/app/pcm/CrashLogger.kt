/*
 * Uncaught-exception handler that logs the crashing thread's name and stack trace to Logcat and,
 * as a privileged line, to DiagnosticLog, then forwards to the previous handler, if any.
 */
package app.pcm

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter

internal class CrashLogger(
    private val previousHandler: Thread.UncaughtExceptionHandler?,
) : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(
        thread: Thread,
        e: Throwable,
    ) {
        val prefix = "CRASH thread=${thread.name}"
        Log.e("Vocalizer", prefix, e)
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        DiagnosticLog.writeLine("$prefix\n$writer", privileged = true)
        previousHandler?.uncaughtException(thread, e)
    }
}
