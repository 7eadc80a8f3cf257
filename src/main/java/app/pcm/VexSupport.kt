package app.pcm

import android.annotation.SuppressLint
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class VexSupport {
    /**
     * Checks once whether vex is available and caches the answer; logs when it is missing.
     */
    @Synchronized
    fun isVexAvailable(): Boolean {
        // A positive answer is cached permanently. A negative one is decided by the first check
        // only, and the flags are shared by every instance.
        if (vexAvailable) return true
        if (vexChecked) return false
        vexChecked = true
        vexAvailable = NativeProxyRegistry.loadNative()
        if (!vexAvailable) {
            Log.i("Vocalizer", "vex SynthesisProxy/libttsenginevocalizer not available")
        }
        return vexAvailable
    }

    /** Append one debug line to `/storage/emulated/0/SmartVoice/voices/vex-trace.log` (best-effort). */
    @Synchronized
    @SuppressLint("SdCardPath")
    fun writeTrace(tag: String, details: String) {
        // Any error is swallowed, so tracing never throws to its caller.
        runCatching {
            val path = "/storage/emulated/0/" + "SmartVoice/voices"
            val dir = File(path)
            if (!dir.isDirectory && !dir.mkdirs()) {
                return
            }
            val file = File(dir, "vex-trace.log")
            // Start over once the log grows past 256 KiB.
            if (file.length() > (256 * 1024).toLong()) {
                // The file is deleted, then recreated by the append, so it holds at most about 256
                // KiB plus one line.
                file.delete()
            }
            OutputStreamWriter(FileOutputStream(file, true), Charsets.UTF_8).buffered().use { w ->
                val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.ROOT).format(Date())
                w.append(ts).append(" [").append(tag).append(']')
                if (details.isNotBlank()) {
                    w.append(' ').append(details)
                }
                w.append('\n')
            }
        }
    }

    companion object {
        /** Whether `vex` is usable on this device (checked once, lazily). */
        @Volatile
        var vexAvailable: Boolean = false

        @Volatile
        var vexChecked: Boolean = false
        val checker = VexSupport()

        val tracer: VexSupport = VexSupport()

        val logger: VexSupport = VexSupport()

        @Volatile
        var ready: Boolean = false
    }
}
