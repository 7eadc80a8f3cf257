/*
 * Handles two unrelated callbacks chosen by kind, and the untyped fields hold different things for
 * each kind. Kind 0 starts a catalog voice download. It calls beginRefresh, registers a
 * per-package StateHolder in the downloader's task map, reports a QUEUED DownloadProgress and
 * hands a CatalogDownloadTask to the executor. It calls endRefresh on every path that began a
 * refresh but started no task. Any other kind fills a z0.k_2 with a description, a title and
 * expand or collapse actions over a child list, picking labels from expanded.value.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.regex.FunctionAdapter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import progress.ProgressTracker
import app.tts.service.ActionLambda
import app.tts.service.AppSettingsAction
import tts.vocalizer.VocalizerApp
import app.voice2.CatalogDownloadTask
import app.voice2.DownloadProgress
import app.voice2.DownloadState
import app.voice2.StateHolder
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice

/**
 * For kind 0, app is a VocalizerApp, item a VoiceCatalogVoice, callback a (String) -> Unit and
 * sectionState a ProgressTracker. Otherwise app, item and callback are Strings and sectionState is
 * a List. The casts throw ClassCastException if these pairings are broken.
 */
class SectionActionHandler(
    val app: Any?,
    val item: Any?,
    val callback: Any?,
    val sectionState: Any?,
    val expanded: MutableState<Any?>,
    val kind: Int
) : Function1<Any?, Unit> {
    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val catalogPackage = p1 as VoiceCatalogPackage
                val voice = item as VoiceCatalogVoice
                // label serves both in the refresh message passed to beginRefresh and as voiceKey
                // in the queued progress report.
                val label = describeVoice(voice) + " " + voice.qualityLabel
                val onProgress = FunctionAdapter(6, sectionState as ProgressTracker)
                val vocalizer = app as VocalizerApp
                var started = false
                // && short-circuits, so beginRefresh runs only for downloadable packages. When it
                // returns false, no refresh was begun, endRefresh is not called and started stays
                // false.
                if (catalogPackage.isDownloadable && vocalizer.beginRefresh("正在下载" + label, true)) {
                    val downloader = vocalizer.catalogDownloads
                    if (downloader == null) {
                        vocalizer.endRefresh()
                    } else {
                        val onUpdate = ActionLambda(vocalizer, 1, onProgress)
                        val onFinished = AppSettingsAction(vocalizer, 0)
                        if (catalogPackage.isDownloadable && !catalogPackage.url.isBlank()) {
                            val handle = StateHolder()
                            val tasks = downloader.tasks as ConcurrentHashMap<String, StateHolder>
                            val packageId = catalogPackage.id
                            // Only one download per package at a time
                            if (tasks.putIfAbsent(packageId, handle) == null) {
                                val report = ActionLambda(downloader, 12, onUpdate)
                                report.invoke(
                                    DownloadProgress(
                                        packageId = packageId,
                                        voiceKey = label,
                                        state = DownloadState.QUEUED,
                                        sizeBytes = catalogPackage.sizeBytes
                                    )
                                )
                                try {
                                    (downloader.executor as ExecutorService).execute(
                                        CatalogDownloadTask(downloader, catalogPackage, label, handle, report, onFinished)
                                    )
                                    started = true
                                } catch (e: RuntimeException) {
                                    // The two-argument remove drops the entry only if it still
                                    // maps to this handle, so an entry placed by another call for
                                    // the same packageId is kept.
                                    tasks.remove(packageId, handle)
                                    started = false
                                }
                            }
                        }
                        // This covers a blank url, a packageId already present in tasks, and an
                        // executor that throws. Each of these ends the refresh begun above.
                        if (!started) {
                            vocalizer.endRefresh()
                        }
                    }
                }
                // Every path that leaves started false reports the busy message through callback,
                // including a false beginRefresh, a non-downloadable package or a duplicate task.
                // Success clears expanded instead.
                if (started) {
                    expanded.value = null
                } else {
                    (callback as (String) -> Unit).invoke("当前已有扫描、导入或下载任务，请稍后再试")
                }
            }
            else -> {
                val semantics = p1 as z0.k_2
                val description = app as String
                z0.r_2.t.a(semantics, description)
                val title = item as String
                z0.t_2.f(semantics, title)
                z0.t_2.j(semantics, callback as String)
                z0.t_2.i(semantics, 6)
                val children = sectionState as List<*>
                // With an empty child list, z0.r_2.i is set to Unit, but the expand and collapse
                // actions below are still attached.
                if (children.isEmpty()) {
                    semantics.d(z0.r_2.i, Unit)
                }
                z0.t_2.e(
                    semantics,
                    if (expanded.value as Boolean) "收起" + title else "展开" + title,
                    EmptyListCheck(children, expanded, 0)
                )
                // expanded.value must be a non-null Boolean here and in the label above, or the
                // cast throws. The expanded state attaches ResetStateAction(expanded, 8) under
                // z0.j_2.s; the collapsed state attaches EmptyListCheck kind 1 under z0.j_2.r.
                if (expanded.value as Boolean) {
                    val collapseLabel = "收起" + title
                    val collapse = ResetStateAction(expanded, 8)
                    semantics.d(z0.j_2.s, z0.a_2(collapseLabel, collapse))
                } else {
                    val expandLabel = "展开" + title
                    val expand = EmptyListCheck(children, expanded, 1)
                    semantics.d(z0.j_2.r, z0.a_2(expandLabel, expand))
                }
            }
        }
    }
}
