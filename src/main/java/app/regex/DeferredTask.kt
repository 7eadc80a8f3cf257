/*
 * Runs one deferred job chosen by an integer kind, casting the two captured objects to what that
 * job needs. The jobs are a pattern search, shutting down or probing a Vocalizer engine, a
 * cancellation check, tinting an activity's system bars, a callback, sharing a diagnostics log, or
 * importing a voice file. Each call runs the job again on the same objects and returns its result
 * or Unit.
 */
package app.regex

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsetsController
import androidx.core.content.FileProvider
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import app.pcm.DiagnosticLog
import app.pcm.EngineRequest
import app.pcm.LegacyEngine
import app.voice2.UpdateSource
import app.voice2.VoiceImporter
import app.voice2.VoicePackImportContext
import com.nuance.android.vocalizer.VocalizerEngine
import E.U_2
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Deferred action whose behaviour is selected by [kind], run on the captured objects.
 */
internal class DeferredTask(
  private val captured: Any?,
  private val kind: Int,
  private val captured2: Any?,
) : () -> Any? {
  /**
   * Casts are unchecked against kind, so objects of the wrong type fail with ClassCastException;
   * any kind outside 0 to 6 falls into the file import branch.
   */
  override fun invoke(): Any? = when (kind) {
    0 -> (captured as RegexPattern).let { pat -> pat.find(captured2 as CharSequence) }
    1 -> {
      val e = captured as VocalizerEngine
      val se = captured2 as LegacyEngine
      try { e.stop() } catch (ignored: Throwable) {}
      try { e.release() } catch (x: Throwable) { Log.w("Vocalizer", "Legacy release: $x") }
      // The reference is cleared only if it still points at this engine, so an engine assigned in
      // the meantime is kept.
      if (se.engine === e) se.engine = null
      Unit
    }
    2 -> {
      val installed = captured as Array<Boolean>
      val r = captured2 as VocalizerEngine
      // Any failure while asking is recorded as not initialized.
      installed[0] = try { r.isInitialized() } catch (ignored: Throwable) { false }
      Unit
    }
    3 -> {
      val cancelled = captured as AtomicBoolean
      val req = captured2 as EngineRequest
      // True when the shared flag is set, or when the request now holds another flag object even
      // while this one is still false.
      cancelled.get() || req.cancelFlag !== cancelled
    }
    4 -> {
      val activity = captured as Activity?
      if (activity != null) {
        val colorScheme = captured2 as U_2
        val background = colorScheme.n
        val sysBar = background.toArgb()
        // Icons turn dark when luminance is at least 0.5, for example 1.0 for white; a color at
        // 0.2 keeps light icons.
        val darkIcons = !background.luminance().let { it < 0.5f }
        val window = activity.window
        window.setBackgroundDrawable(ColorDrawable(sysBar))
        window.setStatusBarColor(sysBar)
        window.setNavigationBarColor(sysBar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          // The mask names both light-bar flags, so passing 0 clears both and passing both sets
          // both.
          window.insetsController?.setSystemBarsAppearance(
            if (darkIcons) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
          )
        } else {
          // Before Android R the deprecated view flags give the same result, setting or clearing
          // both light-bar bits and keeping the rest.
          @Suppress("DEPRECATION")
          val flags = window.decorView.systemUiVisibility
          @Suppress("DEPRECATION")
          window.decorView.systemUiVisibility =
            if (darkIcons) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            else (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()) and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
        }
      }
      Unit
    }
    5 -> (captured2 as Pair<*, *>).let { (id, _) ->
      (captured as (Any?) -> Any?).invoke(id)
      Unit
    }
    6 -> {
      val context = captured as Activity
      val outFile = File(File(context.cacheDir, "share"), "vocalizer-diagnostics.txt")
      // Creating the folder, opening the file or copying may throw; any throw counts as false, as
      // does a false result from copyLogTo.
      val wrote = runCatching {
        outFile.parentFile?.mkdirs()
        FileOutputStream(outFile).use { DiagnosticLog.copyLogTo(it) }
      }.getOrDefault(false)
      if (!wrote) {
        (captured2 as (String) -> Any?).invoke("日志分享失败")
      } else {
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", outFile)
        // The read grant lets the receiving app open the content URI.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, "分享诊断日志"))
      }
      Unit
    }
    else -> (captured as File).let { file ->
      file.inputStream().use { stream ->
        if (file.name.substringAfterLast('.', "").equals("msi", ignoreCase = true)) {
          (captured2 as VoiceImporter).importArchive(stream, file.name, VoicePackImportContext(source = UpdateSource.MANUAL, packageId = "", catalogQualityId = ""))
        } else {
          // Names ending in .msi, in any case, go to importArchive with a manual source and empty
          // ids; all others, including names with no dot, take this path, and use closes the
          // stream either way.
          VoiceImporter.importFromStream(captured2 as VoiceImporter, stream, file.name)
        }
      }
    }
  }
}
