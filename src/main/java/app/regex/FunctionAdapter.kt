/*
 * Applies one single-argument job, chosen by kind, to a captured object. The jobs include lookups
 * by index, id or key, reading a header from a file, semantics and settings updates,
 * download-progress bookkeeping, install checks and rendering items that may refer to their own
 * container. Casts are unchecked, so a mismatched argument throws ClassCastException.
 */
package app.regex

import android.content.SharedPreferences
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import app.voice2.DownloadProgress
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice
import app.voice.ui.SettingsStore
import app.voice.ui.UserDictionaryDraft
import app.voice.ui.SpeechPreviewer
import app.voice.ui.ThemeMode
import app.voice.ui.isInstalledVoice
import es.cylatro.vocalizertts.voices.VocalizerEngine
import java.io.File
import lang.util.LanguageUtils
import tts.vocalizer.voice.VoiceEntry
import tts.vocalizer.voice.VoiceRepository
import E.s0_2

/**
 * One-argument function whose behaviour is selected by [kind], applied to the [captured] object.
 */
class FunctionAdapter(
  private val kind: Int,
  private val captured: Any?,
) : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? = when (kind) {
    0 -> (captured as MatchGroupCollection).let { ctx -> val idx = p1 as Int; ctx[idx] }
    1 -> VocalizerEngine.readHdrOf(captured as VocalizerEngine, p1 as File)
    // Returns null when the id is not in the snapshot.
    2 -> (captured as VoiceRepository.Snapshot).let { snap -> val id = p1 as String; snap.byId[id] }
    3 -> {
      val language = p1 as String
      u1.m_2.B0(captured as LinkedHashSet<String>, LanguageUtils.normalizeLanguage(language))
    }
    4 -> (captured as UserDictionaryDraft).let { draft ->
      (p1 as SemanticsPropertyReceiver).run {
        toggleableState = if (draft.regex) ToggleableState.On else ToggleableState.Off
        stateDescription = if (draft.regex) {
          "已开启"
        } else {
          "已关闭"
        }
      }
    }
    5 -> (captured as Map<String, DownloadProgress?>).let { map ->
      val pkg = p1 as VoiceCatalogPackage
      // Yields null for a package with no entry or a null entry, and calls through only when
      // progress exists.
      map[pkg.id]?.let { live -> t1.f_2(pkg, live) }
    }
    6 -> (captured as MutableMap<String, DownloadProgress>).let { map ->
      val progress = p1 as DownloadProgress
      // A later update for the same package replaces the earlier one.
      map[progress.packageId] = progress
    }
    // Gives 0 for an installed voice and 1 otherwise.
    7 -> if (isInstalledVoice(p1 as VoiceCatalogVoice, captured as List<VoiceEntry>)) 0 else 1
    8 -> s0_2(9, captured as SpeechPreviewer)
    9 -> {
      val id = p1 as String
      val mode = ThemeMode.findById(id)
      val store = captured as SettingsStore
      (store.prefs.a as SharedPreferences).edit().putString("ui/theme_mode", mode.id).apply()
      store.themeMode.value = mode
      Unit
    }
    // The identity check stops a collection that contains itself from recursing without end when
    // it is rendered.
    10 -> (captured as AbstractCollection<*>).let { coll ->
      if (p1 === coll) "(this Collection)" else p1.toString()
    }
    11 -> (captured as AbstractMap<*, *>).let { map ->
      (p1 as Map.Entry<*, *>).let { entry ->
        buildString {
          val k = entry.key
          // Key and value are checked separately, so an entry whose value is the map prints as
          // key=(this Map).
          append(if (k === map) "(this Map)" else k.toString())
          append('=')
          val v = entry.value
          append(if (v === map) "(this Map)" else v.toString())
        }
      }
    }
    else -> (captured as HashSet<String>).let { set ->
      val e = p1 as VoiceEntry
      set.contains(e.id)
    }
  }
}
