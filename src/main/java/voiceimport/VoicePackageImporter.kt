package voiceimport

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import app.voice2.Result
import app.voice2.VoicePackUtils
import java.io.File

/**
 * Imports the voice packs of a folder the user picked (a document tree): the tree is copied to a
 * staging folder in [cacheDir], each pack found there moves into [voicesDir] unless a folder of
 * that name is already there, and the staging folder goes. The source tree is kept.
 */
class VoicePackageImporter(private val resolver: ContentResolver, private val voicesDir: File, private val cacheDir: File) {
    fun importTree(uri: Uri): Result {
        val staging = File(cacheDir, "tree-import-${System.nanoTime()}")
        val packs = ArrayList<File>()
        val existing = ArrayList<File>()
        val failures = ArrayList<String>()
        try {
            copyTree(uri, DocumentsContract.getTreeDocumentId(uri), staging)
            for (pack in VoicePackUtils.collectCandidates(arrayOf(staging))) {
                val target = File(voicesDir, pack.name)
                if (target.exists()) { existing.add(target); continue }
                runCatching { check(pack.copyRecursively(target)) }
                    .onSuccess { packs.add(target) }
                    .onFailure { failures.add("${pack.name}：${it.message ?: it.javaClass.simpleName}") }
            }
        } finally {
            staging.deleteRecursively()
        }
        return Result(packs, existing.size, failures, existing)
    }

    private fun copyTree(tree: Uri, documentId: String, target: File) {
        target.mkdirs()
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, documentId)
        val columns = arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE)
        resolver.query(children, columns, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getString(0)
                // A name is kept to one path component, so a child never lands outside target.
                val file = File(target, File(cursor.getString(1)).name)
                if (cursor.getString(2) == DocumentsContract.Document.MIME_TYPE_DIR) copyTree(tree, id, file)
                else resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(tree, id))?.use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
        }
    }
}
