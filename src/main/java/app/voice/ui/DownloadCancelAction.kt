/*
 * Acts as a one-argument callback with two behaviours that kind selects. Kind 0 tries to cancel
 * the running download of a VoiceCatalogPackage through the VocalizerApp in owner, looking the
 * task up by package id in catalogDownloads.tasks. When nothing was cancelled, it passes a fixed
 * "task already ended" message to handler. Any other kind treats owner as a language code. It
 * gives z0.t_2.g a one-item list labelled "移除" plus that language's name, with a SetStringAction
 * over the state in handler.
 */
package app.voice.ui

import androidx.compose.runtime.MutableState
import app.voice2.StateHolder
import app.voice2.VoiceCatalogPackage
import tts.vocalizer.VocalizerApp

class DownloadCancelAction(
    val owner: Any?,
    val kind: Int,
    val handler: Any?
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any {
        if (kind == 0) {
            val packageId = p1 as VoiceCatalogPackage
            val tryCancelDownload = owner as VocalizerApp
            val id = packageId.id
            val manager = tryCancelDownload.catalogDownloads
            // A null manager and a missing task for the id both count as not cancelled, so handler
            // receives the ended message in either case.
            val cancelled = if (manager != null) {
                val pending = (manager.tasks as Map<*, *>)[id] as StateHolder?
                if (pending == null) {
                    false
                } else {
                    // Only a task that is still active can be cancelled.
                    synchronized(pending) {
                        if (!pending.enabled) {
                            false
                        } else {
                            pending.lock.cancel()
                            true
                        }
                    }
                }
            } else {
                false
            }
            if (!cancelled) {
                val clear = handler as Function1<Any?, Any?>
                clear.invoke("该下载任务已经结束")
            }
            return Unit
        } else {
            val hnd = p1 as z0.k_2
            val cnt = owner as String
            z0.t_2.g(
                hnd,
                listOf(
                    z0.d_2(
                        "移除" + getLanguageName(cnt),
                        SetStringAction(2, handler as MutableState<Any?>, cnt) as () -> Boolean
                    )
                )
            )
            return Unit
        }
    }
}
