package O1

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import app.pcm.DiagnosticLog
import java.io.File

/**
 * A click that starts another activity; kind 6: the diagnostics log shared as a file through the
 * app's FileProvider (a copy under cache/share), or a message to [onResult] when there is none.
 */
class ActivityAction(private val activity: Activity, private val kind: Int, private val onResult: Function1<*, *>) : G1.a_2<Any?> {
    override fun a(): Any? {
        val file = File(File(activity.cacheDir, "share").apply { mkdirs() }, "vocalizer-diagnostics.log")
        val copied = runCatching { file.outputStream().use { DiagnosticLog.copyLogTo(it) } }.getOrDefault(false)
        if (!copied) {
            H.p_2.uncheckedCast<(Any?) -> Any?>(onResult)("暂无可分享的日志")
            return Unit
        }
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(send, "分享日志"))
        return Unit
    }
}
