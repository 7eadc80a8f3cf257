/*
 * Writes diagnostic messages to logcat every time, and to a file in the app's files directory only
 * when diagnosticsEnabled is on or writeLine is called with privileged. init must run first: it
 * stores the context the file path depends on, reads the enablement preference, and installs
 * CrashLogger as the default uncaught-exception handler. Request text is reduced to a length and
 * SHA-256 hash unless privileged or diagnostics are enabled. File access and the handler install
 * share lock.
 */
package app.pcm

import android.content.Context
import android.util.Log
import java.io.File
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process diagnostics: logcat output plus an optional log file, with text reduced to its length and
 * hash unless full text is enabled or requested, and a default uncaught-exception handler installed once.
 */
internal object DiagnosticLog {
    private const val TAG = "Vocalizer"
    private const val LOG_FILE = "vocalizer-diagnostics.log"
    /**
     * Once the file grows past 8 MiB, writeLine halves it before appending.
     */
    private const val MAX_LOG_BYTES = 8 * 1024 * 1024L
    /**
     * SimpleDateFormat keeps mutable state; here it is only used inside lock in writeLine.
     */
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT)
    val lock = Any()

    /**
     * Null until init. Until then writeLine returns early and copyLogTo returns false.
     */
    @Volatile var appContext: Context? = null
        private set
    @Volatile var diagnosticsEnabled = false
    /** The value "diagnostics/enabled" and "diagnostics/full_text_logcat" have while unset. */
    const val defaultEnabled = false
    @Volatile private var handlerInstalled = false

    /**
     * May be called more than once. Each call replaces the context and re-reads the setting, but
     * the handler is installed once through a double-checked flag. A failing applicationContext
     * falls back to the given context, and any preference error leaves the default.
     */
    fun init(context: Context) {
        val resolved = context.runCatching { applicationContext }.getOrNull() ?: context
        appContext = resolved
        diagnosticsEnabled = resolved.runCatching {
            val preferences = getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE)
            // diagnostics/enabled wins when it is set; otherwise diagnostics/full_text_logcat
            // applies, otherwise defaultEnabled.
            preferences.getBoolean("diagnostics/enabled",
                preferences.getBoolean("diagnostics/full_text_logcat", defaultEnabled))
        }.getOrDefault(defaultEnabled)
        if (!handlerInstalled) {
            synchronized(lock) {
                if (!handlerInstalled) {
                    Thread.setDefaultUncaughtExceptionHandler(
                        CrashLogger(Thread.getDefaultUncaughtExceptionHandler()))
                    handlerInstalled = true
                }
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(event: String, details: String = "", failure: Throwable? = null) {
        // Blank details are left out, and a failure adds its stack trace on a new line.
        val message = buildString {
            append(event)
            if (!details.isBlank()) append(' ').append(details)
            if (failure != null) append('\n').append(failure.stackTraceToString())
        }
        Log.i(TAG, message)
        writeLine(message, privileged = false)
    }

    fun logRequest(text: String, privileged: Boolean) {
        // Only length and hash are logged unless privileged adds the text. The file is still
        // written only when diagnostics are enabled.
        var message = "request length=${text.length} hash=${sha256Hex(text)}"
        if (privileged) message += " text=$text"
        Log.i(TAG, message)
        writeLine(message, privileged = false)
    }

    @JvmStatic
    fun logRedacted(event: String, text: String?, details: String) {
        val value = text.orEmpty()
        val full = "$details text=$value"
        // With diagnostics enabled the full text is logged; otherwise only its length and hash
        // are. Null text counts as empty.
        logEvent(event, if (diagnosticsEnabled) full
        else "$details length=${value.length} hash=${sha256Hex(value)}")
    }

    /**
     * Returns false without a context or on an I/O error. It returns true when no file exists yet,
     * with nothing copied. Holding lock keeps writes out mid-copy.
     */
    fun copyLogTo(output: OutputStream): Boolean {
        val context = appContext
        if (context == null) return false
        val file = File(context.filesDir, LOG_FILE)
        return runCatching {
            synchronized(lock) {
                if (file.isFile) {
                    file.inputStream().use { input -> input.copyTo(output, bufferSize = 8192) }
                }
            }
            true
        }.getOrDefault(false)
    }

    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(StandardCharsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Appends to the log file when diagnostics are enabled or [privileged] forces it. */
    fun writeLine(message: String, privileged: Boolean) {
        val context = appContext ?: return
        if (!diagnosticsEnabled && !privileged) return
        // Errors are swallowed, so logging never throws into callers.
        runCatching {
            synchronized(lock) {
                val file = File(context.filesDir, LOG_FILE)
                // For example, a 9 MiB file keeps its last 4.5 MiB, and then the new line is
                // appended.
                if (file.length() > MAX_LOG_BYTES) {
                    // Keep only the newer half of the file.
                    val oldBytes = file.readBytes()
                    val keep = oldBytes.copyOfRange(oldBytes.size / 2, oldBytes.size)
                    file.outputStream().use { it.write(keep) }
                }
                val line = "${timestampFormat.format(Date())} [$TAG] $message\n"
                file.appendText(line, StandardCharsets.UTF_8)
            }
        }
    }
}
