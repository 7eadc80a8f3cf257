/*
 * Packs several UI callbacks into one function object. The kind value picks the branch and fixes
 * how the three untyped constructor arguments are cast, so callers must pass them in the order
 * that branch expects. Kinds 0 to 3 handle download progress, a set toggle, a download row and a
 * prosody switch, and any other kind toggles diagnostics.
 */
package app.langid

import androidx.compose.runtime.MutableState
import H.f0_2
import android.app.Activity
import android.content.Context
import app.pcm.DiagnosticLog
import app.tts.service.ActionLambda
import app.voice.ui.ActionRunner
import app.voice.ui.setSliderValue
import app.voice2.VoiceSettings
import java.io.File
import kotlin.jvm.internal.Ref

// Callbacks for downloads and settings toggles, selected by [kind].
class SettingsActionHandler(
  private val first: Any?,
  private val second: Any?,
  private val third: Any?,
  private val kind: Int,
) : Function1<Any?, Any?> {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(value: Any?): Any? {
      when (kind) {
        0 -> {
          val progress = value as Long
          // The second argument holds the bytes counted before this call, so a callback value of
          // 500 on a base of 1000 reports 1500 downloaded.
          val totalProgress = (second as Ref.LongRef).element + progress
          (first as ActionLambda).invoke(
            LanguageModelProgress(
              status = PackState.DOWNLOADING,
              downloadedBytes = totalProgress,
              totalBytes = (third as ModelDownloader).totalBytes,
            )
          )
        }
        1 -> {
          val selected = value as Boolean
          // Copies the set first, so the caller's set is left unchanged and the callback receives
          // a new one.
          val downloaded = (first as Set<String>).toMutableSet()
          if (selected) downloaded.add(second as String) else downloaded.remove(second as String)
          (third as (Any?) -> Any?).invoke(downloaded)
        }
        2 -> {
          // The description is built from the first and second arguments, and the third is wrapped
          // in an ActionRunner for the last call.
          val node = value as z0.k_2
          val description =
              "版本：" +
                  (first as String) +
                  "，大小：" +
                  (second as String)
          z0.t_2.f(node, description)
          z0.t_2.i(node, 0)
          z0.t_2.e(node, "下载", ActionRunner(third as () -> Unit, 1))
        }
        3 -> {
          val enabled = value as Boolean
          // On failure the state in the third argument is set to true instead of advancing the
          // counter.
          if ((first as VoiceSettings).trySetSystemProsody(enabled, false)) {
            val counter = second as f0_2
            setSliderValue(counter, counter.g() + 1)
          } else {
            (third as MutableState<Any?>).value = true
          }
        }
        else -> {
          val activity = first as Activity
          val settings = second as VoiceSettings
          val counter = third as f0_2
          val enabled = value as Boolean
          DiagnosticLog.init(activity)
          DiagnosticLog.diagnosticsEnabled = enabled
          // Falls back to the activity itself when applicationContext throws or is null.
          val context: Context = runCatching { activity.applicationContext }.getOrNull() ?: activity
          context
            .getSharedPreferences("sv_voice_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("diagnostics/enabled", enabled)
            .putBoolean("diagnostics/full_text_logcat", enabled)
            .commit()
          // Deletes the old log only when enabling, holding DiagnosticLog.lock; runCatching
          // ignores a failed delete.
          if (enabled) {
            runCatching {
              synchronized(DiagnosticLog.lock) {
                File(context.filesDir, "vocalizer-diagnostics.log").delete()
              }
            }
          }
          DiagnosticLog.logEvent("diagnostics", "enabled=$enabled")
          // The same two keys go to voicePrefs as well; commit writes synchronously before the
          // counter is advanced.
          settings.voicePrefs.edit()
              .putBoolean("diagnostics/enabled", enabled)
              .putBoolean("diagnostics/full_text_logcat", enabled)
              .commit()
          setSliderValue(counter, counter.g() + 1)
        }
      }
      return Unit
  }
}
