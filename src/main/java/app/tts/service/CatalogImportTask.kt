/*
 * Puts two operations behind one two-argument function chosen by kind. Kind 0 imports a catalog
 * voice package file, and any other kind forwards an action and a snapshot to a view controller's
 * dispatch. The import path opens the file and chooses archive or voice-pack import from the
 * package format. It then registers the resulting entries with the app, rescans startup voices,
 * and returns a summary string built from the counts.
 */
package app.tts.service

import android.util.Log
import app.voice2.UpdateSource
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceImporter
import app.voice2.VoicePackImportContext
import input.Action
import state.Snapshot
import ui.ViewController
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.regex.Pattern
import tts.vocalizer.VocalizerApp

class CatalogImportTask(
    private val kind: Int,
    private val receiver: Any?,
) : (Any, Any) -> Any {
    /**
     * The receiver must match kind: a VocalizerApp for 0 and a ViewController otherwise. A
     * mismatch throws ClassCastException.
     */
    override fun invoke(p1: Any, p2: Any): Any = when (kind) {
        0 -> importCatalog(p1 as File, p2 as VoiceCatalogPackage)
        else -> (receiver as ViewController).dispatch(p1 as Action, p2 as Snapshot)
    }

    private fun importCatalog(file: File, pkg: VoiceCatalogPackage): String {
        val app = receiver as VocalizerApp
        val importer = VoiceImporter(app.voicesDir())
        val format = pkg.format
        val id = pkg.id
        val context = VoicePackImportContext(UpdateSource.CATALOG, id, pkg.qualityId)
        // use closes the stream even when the importer throws.
        val result = FileInputStream(file).use { stream ->
            // File name built from the package id, with characters unsafe for file names replaced
            val name = StringBuilder("catalog-")
                .append(Pattern.compile("[^A-Za-z0-9._-]+").matcher(id).replaceAll("_"))
                .append(if (format.equals("msi", ignoreCase = true)) ".msi" else ".zip")
                .toString()
            // The format check ignores case, so "MSI" goes to importArchive. Any other value,
            // including an empty one, goes to importVoicePacks.
            if (format.equals("msi", ignoreCase = true)) {
                importer.importArchive(stream, name, context)
            } else {
                importer.importVoicePacks(stream, name, context)
            }
        }
        val registration = app.importPackFiles(result.entries, result.descriptor)
        // A failed rescan is only logged, so the import still returns its summary.
        runCatching { app.scanStartupVoices() }.exceptionOrNull()?.let {
            Log.w("Vocalizer", "Post-catalog-import scan failed", it)
        }
        // Throws only when nothing registered and something failed. With imported 0 and failed 2
        // the first reason becomes the message, or the fixed fallback text if the list is empty.
        // Partial success returns normally.
        if (registration.imported == 0 && registration.failed > 0) {
            throw IOException((registration.reasons as List<*>).firstOrNull() as String?
                ?: "\u8bed\u97f3\u5305\u63a2\u6d4b\u5931\u8d25")
        }
        var message = "\u5df2\u5bfc\u5165\u5e76\u6ce8\u518c " + registration.imported + " \u4e2a\u8bed\u97f3\u5305"
        // This count is added to the message only when it is positive.
        val skipped = result.index
        if (skipped > 0) {
            message = message + "\uff0c\u8df3\u8fc7 " + skipped + " \u4e2a\u91cd\u590d\u5305"
        }
        // The failure count is appended only when it is above zero.
        return if (registration.failed > 0) {
            message + "\uff0c" + registration.failed + " \u4e2a\u5305\u5931\u8d25"
        } else {
            message
        }
    }
}
