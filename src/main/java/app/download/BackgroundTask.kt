/*
 * Runs one of three unrelated actions from a single method chosen by kind, casting the six
 * constructor values to different types in each branch. Kind 0 builds a URL from a download
 * request and fetches it through a ResponseHandler that shares the file, remote reference, token
 * and listener. Kind 1 saves a user dictionary draft and refreshes the shown list. Any other kind
 * removes one language from the detection settings and updates screen state.
 */
package app.download

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.dictionary.UserDictionaryEntry
import app.dictionary.UserDictionaryStore
import app.voice.ui.UserDictionaryDraft
import app.voice.ui.getLanguageName
import app.voice.ui.normalizeLanguageCode
import app.voice.ui.setDictionaryOn
import app.voice.ui.setSliderValue
import app.voice2.VoiceSettings
import java.io.File
import java.net.URL
import java.util.SortedMap
import kotlin.jvm.internal.Ref
import app.progress.ProgressListener

/**
 * The fields have no fixed meaning: the caller must pass values matching kind, or a cast in a()
 * throws ClassCastException.
 */
class BackgroundTask(
    private val first: Any?,
    private val second: Any?,
    private val name: Any?,
    private val callback: Any?,
    private val state: Any?,
    private val flag: Any?,
    private val kind: Int,
) : G1.a_2<Any?> {
    override fun a(): Any? {
        when (this.kind) {
            0 -> {
                val downloader = this.first as HttpDownloader
                val request = this.second as DownloadRequest
                val file = this.callback as File
                val token = this.name as CancellationToken
                val remoteRef = this.state as Ref.ObjectRef<Long>
                val listener = this.flag as ProgressListener
                val url = URL(request.url)
                // The range bytes=0-0 asks the server for only the first byte; the fetch result is
                // returned unchanged.
                return downloader.fetch(request, url, token, "bytes=0-0", null, ResponseHandler(file, remoteRef, downloader, request, token, listener))
            }
            1 -> {
                val context = this.name as UserDictionaryStore
                val onSnackbar = this.callback as (String) -> Unit
                val entries = this.first as MutableState<List<UserDictionaryEntry>>
                val draft = this.second as MutableState<UserDictionaryDraft>
                val expanded = this.state as MutableState<Boolean>
                val loading = this.flag as MutableState<Boolean>
                
                val currentList = entries.value
                val currentDraft = draft.value
                // A draft whose id matches a stored entry replaces it and keeps its order;
                // otherwise it is appended with order equal to the list size, so with three
                // entries it gets order 3.
                val existing = currentList.firstOrNull { it.id == currentDraft.id }
                val newEntry = currentDraft.toEntry(existing?.order ?: currentList.size)
                val newList = if (existing == null) {
                    currentList + newEntry
                } else {
                    currentList.map { if (it.id == existing.id) newEntry else it }
                }
                
                try {
                    context.update(newList)
                    // The state is reloaded from the store rather than set to newList, so it shows
                    // what the store returns.
                    entries.value = context.getEntries()
                    setDictionaryOn(expanded, false)
                    loading.value = true
                    onSnackbar(if (existing == null) "已添加用户词典" else "已保存用户词典")
                } catch (error: Throwable) {
                    // On failure the entries state is left untouched and the error's message is
                    // shown, or a fixed fallback when it is null or blank.
                    val message = error.message?.takeIf { !it.isBlank() } ?: "保存用户词典失败"
                    onSnackbar(message)
                }
                return Unit
            }
            else -> {
                val settings = this.first as VoiceSettings
                val languages = this.second as SortedMap<String, String>
                val code = this.name as String
                val onMessage = this.callback as (String) -> Unit
                val counter = this.state as MutableIntState
                val pending = this.flag as MutableState<Boolean?>
                // The stored codes and code are compared in normalized form.
                val selected = settings.getDetectionLanguages(languages.keys).map { normalizeLanguageCode(it) }.toMutableSet().apply {
                    remove(normalizeLanguageCode(code))
                }
                settings.setDetectionLanguages(selected)
                // A stored preferred language equal to the removed code is cleared; a missing
                // value reads as an empty string.
                if ((settings.voicePrefs.getString("detection/preferred", "") ?: "") == code) {
                    settings.setPreferredLanguage("")
                }
                setSliderValue(counter, counter.intValue + 1)
                onMessage("已移除语言：" + getLanguageName(code))
                pending.value = null
                return Unit
            }
        }
    }
}
