/*
 * A Runnable that imports voice packs into the app's voices directory, from a single content URI
 * when kind is 0 and from a document tree otherwise. Both paths register the pack files through
 * importPackFiles and post a summary or failure text with setRefreshMessage. Each path calls
 * endRefresh in finally, so the refresh ends on success and on failure.
 */
package app.tts.service

import android.net.Uri
import android.text.TextUtils
import android.util.Log
import app.pcm.DiagnosticLog
import app.voice2.UpdateSource
import app.voice2.VoiceImporter
import app.voice2.VoicePackImportContext
import app.voice2.VoicePackUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.PrintWriter
import java.time.LocalDateTime
import java.util.regex.Pattern
import storage.VoiceRegistry
import tts.vocalizer.VocalizerApp
import voiceimport.VoicePackageImporter

class VoiceImportTask(val app: VocalizerApp, val uri: Uri, val kind: Int) : Runnable {
    override fun run() {
        when (this.kind) { 0 -> this.importArchive(this.app, this.uri); else -> this.importDirectory(this.app, this.uri) }
    }

    private fun importArchive(app: VocalizerApp, uri: Uri) {
        val bundledPacks = VocalizerApp.BUNDLED_PACKS
        try {
            val displayName = app.displayName(uri)
            val type = app.contentResolver.getType(uri) ?: ""
            val importer = VoiceImporter(app.voicesDir())
            // The 64 KiB buffer is marked for 8 bytes, so the header read below can be undone with
            // reset before any importer reads the stream.
            val archive = app.contentResolver.openInputStream(uri).use { raw -> val stream = BufferedInputStream(raw, 65536)
                stream.mark(8)
                // A name ending in .msi, or a type containing msi or ms-installer, goes straight
                // to importArchive without the header check.
                val zip = displayName.endsWith(".msi", ignoreCase = true) || type.contains("msi", ignoreCase = true) || type.contains("ms-installer", ignoreCase = true)
                if (zip) { importer.`importArchive`(stream, displayName, VoicePackImportContext(UpdateSource.MANUAL, "", "")) } else {
                    val header = ByteArray(8)
                    val read = stream.read(header)
                    stream.reset()
                    // Otherwise importArchive is chosen only when eight bytes were read and all of
                    // them match OLE2_SIGNATURE. A shorter read or any mismatch falls back to
                    // importFromStream.
                    if (read == 8 && (0..7).all { header[it] == VoicePackUtils.`OLE2_SIGNATURE`[it] }) importer.`importArchive`(stream, displayName, VoicePackImportContext(UpdateSource.MANUAL, "", ""))
                    else VoiceImporter.importFromStream(importer, stream, displayName)
                }
            }
            val entry = app.importPackFiles(archive.entries, archive.`descriptor`)
            var summary = "已导入并注册 ${entry.imported} 个语音包，跳过 ${archive.index} 个重复包"
            // Failures are reported with their joined reasons and leave the source in place. The
            // source archive is deleted only when no pack failed.
            if (entry.failed > 0) summary = "$summary，${entry.failed} 个包失败已回滚（${TextUtils.join("、", (entry.reasons as List<String>))}）" else {
                val deleted = app.deleteImportArchive(uri)
                summary += if (deleted) "，原压缩包已删除" else "，原压缩包未能删除"
            }
            app.setRefreshMessage("$summary。")
            // A failing rescan after the import is only logged, so the summary already posted
            // stays.
            runCatching { app.scanStartupVoices() }.exceptionOrNull()?.let { Log.w("Vocalizer", "Post-import scan failed", it) }
        } catch (t: Throwable) {
            Log.e("Vocalizer", "Voice ZIP import failed", t)
            DiagnosticLog.logEvent("framework.voice_import_failed", "uri=$uri", t)
            // The stack trace is written to last-import-error.txt in the external files directory,
            // and any error while writing it is swallowed.
            runCatching { app.getExternalFilesDir(null)?.let { PrintWriter(File(it, "last-import-error.txt")).use { out -> out.println("time=${LocalDateTime.now()}"); out.println("uri=$uri"); t.printStackTrace(out) } } }
            val reason = t.message?.takeIf { it -> !it.isBlank() } ?: "(无异常描述)"
            // matches() needs the whole message to match. So the detail is left out only when the
            // message starts with a CJK ideograph and has no line break.
            val chinese = Pattern.compile("[\\u4e00-\\u9fff].*").matcher(reason).matches()
            val detail = if (chinese) "" else "（${t.javaClass.simpleName}，堆栈见应用外部目录 last-import-error.txt）"
            app.setRefreshMessage("导入失败：$reason$detail")
        } finally { app.endRefresh() }
    }

    private fun importDirectory(app: VocalizerApp, uri: Uri) {
        val bundledPacks = VocalizerApp.BUNDLED_PACKS
        try {
            val scan = VoicePackageImporter(app.contentResolver, app.voicesDir(), app.cacheDir).`importTree`(uri)
            // Registered voices whose canonical directory is null are left out of the set given to
            // diffFileLists.
            val plan = VoicePackUtils.`diffFileLists`(scan.packs, scan.`existingPacks`, app.repo().get().voices.mapNotNull { app.canonicalDirOf(it) }.toHashSet())
            app.setRefreshMessage("正在验证并注册 ${plan.toImport.size} 个语音包")
            val result = app.importPackFiles(plan.toImport, existingIdentities = VoiceRegistry(plan.extra.toList()))
            val allFailures = scan.failures + (result.reasons as List<String>)
            val msg = when {
                // The not-found text is used only when nothing was found, skipped or failed. Scan
                // failures and registration failures are listed together.
                scan.packs.isEmpty() && scan.skipped == 0 && allFailures.isEmpty() -> "扫描完成，未找到受支持的语音包；原目录已保留"
                else -> "扫描完成，已注册 ${result.imported} 个语音包，避免重复复制 ${scan.skipped} 个包" +
                    if (allFailures.isEmpty()) "；原目录已保留" else "；${allFailures.size} 个包失败：${TextUtils.join("、", allFailures)}；原目录已保留"
            }
            app.setRefreshMessage(msg)
        } catch (t: Exception) { Log.e("Vocalizer", "Voice directory import failed", t)
            // Only Exception is caught, so an Error still propagates after endRefresh runs.
            app.setRefreshMessage("目录扫描失败：${t.message ?: t.javaClass.simpleName}；原目录已保留") } finally { app.endRefresh() }
    }
}
