/*
 * Dispatches on `branch`, fixed at construction, to one of fourteen unrelated actions. `first` and
 * `second` are values captured for that branch and `p1` is the call argument. Each branch casts
 * all three to the types it expects. The actions cover text segmentation, download and model-pack
 * progress, table lookup, accessibility semantics, lazy-list items, handler posting and log
 * export. Some branches register app or lifecycle callbacks and return an object that later undoes
 * the registration.
 */
package app.tts.service

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import androidx.lifecycle.LifecycleOwner
import app.catalog.CatalogKey
import app.common.IndexedContentType
import app.dictionary.UserDictionaryEntry
import app.langid.LanguageModelProgress
import app.langid.ModelManager
import app.langid.PackState
import app.langid.TextBreaks
import layout.IndexedKey
import app.lifecycle.HandlerObserver
import app.pcm.DiagnosticLog
import textutil.annotatedTextOf
import app.voice.ui.ActionRunner
import app.voice.ui.AppFieldClearer
import app.voice.ui.CatalogItemsContent
import app.voice.ui.HandlerCleanup
import app.voice.ui.MessageForwarder
import app.voice2.DownloadProgress
import app.voice2.DownloadState
import app.voice2.MenuHelper
import app.voice2.VoiceCatalogVoice
import kotlin.jvm.internal.Ref
import tasks.ActionCallback
import tts.vocalizer.TtsService
import tts.vocalizer.VocalizerApp

class ActionLambda(
    val first: Any?,
    val branch: Int,
    val second: Any?,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(p1: Any?): Any? {
        when (branch) {
            0 -> {
                val request = first as SpeechRequest
                val text = annotatedTextOf((p1 as CharSequence).toString())
                // Splits the text into pieces bounded by the request's chunkSize, using the app's
                // language index, and returns each piece as a (text, tag) pair.
                val segments = TextBreaks.segment(text, request.chunkSize, TtsService.app().languageIndex())
                return segments.map { it.text to it.tag }
            }

            1 -> {
                val progress = p1 as DownloadProgress
                val state = progress.state
                // Only a terminal state with a non-blank message updates the app's refresh
                // message, yet every progress value, terminal or not, still reaches the wrapped
                // callback below.
                if (state == DownloadState.COMPLETED || state == DownloadState.FAILED || state == DownloadState.CANCELED) {
                    val message = progress.message
                    if (!message.isBlank()) {
                        (first as VocalizerApp).setRefreshMessage(message)
                    }
                }
                (second as (DownloadProgress) -> Unit)(progress)
                return Unit
            }

            2 -> {
                val sequence = p1 as String
                val table = first as LookupTable
                val column = second as String
                // Each key is first mapped to an index, and a missing key yields null. For
                // example, if the sequence maps to 2 and the column to 0, the result is
                // cells[2][0], which may itself be null.
                val row = (table.rowKeys as Map<*, *>)[sequence] as Int? ?: return null
                val col = (table.columnKeys as Map<*, *>)[column] as Int? ?: return null
                return (table.cells as Array<Array<String?>>)[row][col]
            }

            3 -> {
                val manager = first as ModelManager
                val handle = second as ActionCallback
                val update = p1 as LanguageModelProgress
                // READY updates are ignored here and leave the shared state untouched.
                if (update.status != PackState.READY) {
                    synchronized(manager.lock) {
                        // The write happens under manager.lock and only while this handle is still
                        // the active one and not cancelled, so progress from a replaced or
                        // cancelled download cannot overwrite the state of the current one.
                        if (manager.activeHandle === handle && !handle.cancellation.isCancelled()) {
                            val current = manager.state.value
                            val phase = update.status
                            // copy keeps every other field of the current state. DOWNLOADING gets
                            // one message, and every other non-READY status gets the second.
                            manager.state.value = current.copy(
                                status = phase,
                                downloadedBytes = update.downloadedBytes,
                                totalBytes = update.totalBytes,
                                message = if (phase == PackState.DOWNLOADING) "下载中" else "校验中",
                            )
                        }
                    }
                }
                return Unit
            }

            4 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // Describes whether the entry is a regex or a plain replacement, and exposes
                // deletion as a custom accessibility action.
                receiver.stateDescription = if ((first as UserDictionaryEntry).regex) "正则表达式" else "普通替换"
                receiver.customActions = listOf(
                    CustomAccessibilityAction("删除用户词典", ActionRunner(second as G1.a_2<*>, 0) as () -> Boolean)
                )
                return Unit
            }

            5 -> {
                val scope = p1 as LazyListScope
                val state = first as VoiceCatalogVoice
                val entries = state.downloadablePackages
                val keySelector = CatalogKey(28)
                val content = CatalogItemsContent(entries, state, second as Function1<Any?, Any?>)
                // The item count, the per-index keys and the content types all come from the same
                // `entries` list, so they stay aligned by index.
                scope.items(
                    entries.size,
                    IndexedKey(keySelector, 10, entries),
                    IndexedContentType(4, entries),
                    H.p_2.uncheckedCast<@Composable LazyItemScope.(Int) -> Unit>(composableLambdaInstance(-632812321, true, content)),
                )
                return Unit
            }

            6 -> {
                val message = p1 as String
                // Blank messages are dropped. Others are posted, so the follow-up runs on the
                // handler's thread, not the caller's.
                if (!message.isBlank()) {
                    (first as Handler).post(ActionRunner(second as Activity, 7, message))
                }
                return Unit
            }

            7 -> {
                val activity = second as Activity
                val uri = p1 as Uri?
                val callback = first as (String) -> Any?
                if (uri == null) {
                    callback("已取消导出日志")
                } else {
                    // A null stream from openOutputStream and any thrown exception both end as
                    // false, so the callback always receives either the success text or the
                    // failure text.
                    val ok = runCatching {
                        activity.contentResolver.openOutputStream(uri)?.use { output ->
                            DiagnosticLog.copyLogTo(output)
                        } ?: false
                    }.getOrDefault(false)
                    callback(if (ok) "日志已导出" else "日志导出失败")
                }
                return Unit
            }

            8 -> {
                val handler = Handler(Looper.getMainLooper())
                val task = StartupTask(second as VocalizerApp, 4)
                val observer = HandlerObserver(handler, 1, task)
                val owner = first as LifecycleOwner
                owner.lifecycle.addObserver(observer)
                // Returns an object that holds the handler, task and observer, so the same
                // instances added here can be released later.
                return HandlerCleanup(handler, task, androidx.lifecycle.s_2(owner), observer)
            }

            9 -> {
                val app = first as VocalizerApp
                // The runner is stored as the app's updateCallback and also run once immediately.
                // The returned clearer, variant 0, is what later resets that field.
                ActionRunner(app, 8, second).also { app.updateCallback = it }.run()
                return AppFieldClearer(app, 0)
            }

            10 -> {
                val app = first as VocalizerApp
                // The returned clearer, variant 1, pairs with this listener assignment.
                app.messageListener = MessageForwarder(second as (String) -> Unit, 1)
                return AppFieldClearer(app, 1)
            }

            11 -> {
                val receiver = p1 as SemanticsPropertyReceiver
                // The selected description is set only when `first` equals `second`, otherwise it
                // is left as it was.
                if (first == second) {
                    receiver.stateDescription = "已选定"
                }
                return Unit
            }

            12 -> {
                val progress = p1 as DownloadProgress
                ((first as MenuHelper).handler as Handler).post(ActionRunner(second as ActionLambda, 10, progress))
                return Unit
            }

            else -> {
                val entry = p1 as Map.Entry<*, *>
                // For an entry ("a", x) whose ObjectRef element is x, this is true when `second`
                // is "b" and false when it is "a", because the key must differ.
                return entry.value == (first as Ref.ObjectRef<*>).element && entry.key != second as String
            }
        }
    }
}
