/*
 * Exposes a voice pack directory to the Vocalizer engine. getHeaders validates a header, indexes
 * every .dat file beneath it by lowercase name and caches the header text; openDataFile calls it
 * first, then maps a component name to an indexed file and opens it read-only. Both synchronize on
 * the instance, which guards the shared map and fields.
 */
package app.pcm

import android.content.res.AssetFileDescriptor
import android.os.ParcelFileDescriptor
import android.util.Log
import com.nuance.android.vocalizer.VocalizerExternalDataProvider
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import tts.vocalizer.support.AppUtils

internal class LegacyPackProvider(private val directory: File) : VocalizerExternalDataProvider {
    /**
     * Lowercase file name to file across all subdirectories; names must be unique or loading
     * fails.
     */
    private val dataFiles = HashMap<String, File>()
    /**
     * Null until a load succeeds, so failures are retried.
     */
    private var headersCache: String? = null
    private var languageCode = ""
    private var pipeline = false

    @Synchronized
    override fun getHeaders(): String {
        headersCache?.let { return it }
        try {
            // A broker header wins; a pipeline header is only used when no broker header exists.
            val header = directory.listFiles()
                ?.lastOrNull { it.isFile && it.name.equals("broker.hdr", ignoreCase = true) }
                ?: directory.listFiles()
                    ?.lastOrNull { it.isFile && it.name.equals("pipeline.hdr", ignoreCase = true) }
                ?: throw IOException("Missing broker.hdr/pipeline.hdr")
            pipeline = header.name.equals("pipeline.hdr", ignoreCase = true)
            // Accepts 1 byte up to 1 shl 20 = 1,048,576 bytes.
            if (header.length() == 0L || header.length() > 1 shl 20) {
                throw IOException("Missing or oversized ${header.name}")
            }
            val text = String(Files.readAllBytes(header.toPath()), StandardCharsets.UTF_8)
            // Lowercased; empty when no langcode element exists, which disables the
            // language-stripping fallback.
            languageCode = Regex("<langcode>\\s*([^<]+?)\\s*</langcode>", RegexOption.IGNORE_CASE)
                .find(text)?.groupValues?.getOrNull(1)?.trim()?.lowercase().orEmpty()
            if (!text.contains("<HEADER>") || !text.contains("</HEADER>") || !text.contains("<voice>")) {
                throw IOException("Malformed ${header.name}")
            }
            indexDirectory(directory, 0)
            // A null result fails the load like any other IOException.
            var headers = AppUtils.insertHeaderFile(text, directory.absolutePath)
                ?: throw IOException("${header.name} vanished")
            // Non-pipeline headers have their bet3 select and synth components switched to the
            // bet3fxd ones.
            if (!header.name.equals("pipeline.hdr", ignoreCase = true)) {
                headers = headers
                    .replace("<COMPONENT>select/bet3</COMPONENT>", "<COMPONENT>select/bet3fxd</COMPONENT>")
                    .replace("<COMPONENT>synth/bet3</COMPONENT>", "<COMPONENT>synth/bet3fxd</COMPONENT>")
            }
            headersCache = headers
            return headers
        } catch (e: IOException) {
            // Cleared so a retry re-indexes from empty; leftover entries would make indexDirectory
            // see its own earlier names as ambiguous and fail.
            dataFiles.clear()
            throw IllegalStateException("Cannot read legacy pack $directory", e)
        }
    }

    @Synchronized
    override fun openDataFile(name: String?): AssetFileDescriptor? {
        if (name == null) return null
        // Loads on first use; an unreadable pack throws IllegalStateException here rather than
        // returning null.
        getHeaders()
        // For example "select/ENU_bet3" becomes "select_enu_bet3.dat"; the cut fallback then tries
        // "select_enu.dat", and with langcode enu a pipeline pack next tries "select_bet3.dat" or
        // any indexed name ending in "_select_bet3".
        val key = name.lowercase().replace('/', '_') + ".dat"
        // Exact name first, then the name cut before "_bet", then (pipeline packs only)
        // the name without its language code token, also as a suffix of an indexed name.
        val file = dataFiles[key] ?: key.indexOf("_bet").takeIf { it >= 0 }
            ?.let { dataFiles[key.substring(0, it) + ".dat"] }
            ?: languageCode.takeIf { pipeline && it.isNotEmpty() }
                ?.let { lang ->
                    val tokens = key.removeSuffix(".dat").split('_').filter { !it.equals(lang, ignoreCase = true) }
                    val base = tokens.joinToString("_") + ".dat"
                    // If several indexed names end with the suffix, the first in HashMap iteration
                    // order wins.
                    dataFiles[base] ?: dataFiles.entries.firstOrNull {
                        it.key.removeSuffix(".dat").endsWith("_" + base.removeSuffix(".dat"))
                    }?.value
                }
        if (pipeline) {
            runCatching {
                VexSupport.tracer.writeTrace("compat_file", "broker=$name key=$key file=${file?.name ?: "MISS"}")
            }
        }
        runCatching {
            VexSupport.tracer.writeTrace("legacy_file", "dir=${directory.name} broker=$name key=$key file=${file?.name ?: "MISS"}")
        }
        // Missing, non-regular or empty files yield null, as does an open failure below.
        if (file == null || !file.isFile || file.length() == 0L) return null
        return try {
            val input = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            AssetFileDescriptor(input, 0, file.length())
        } catch (e: IOException) {
            Log.w("Vocalizer", "Cannot open legacy component $key", e)
            null
        }
    }

    private fun indexDirectory(root: File, depth: Int) {
        if (depth > 64) throw IOException("Pack nesting too deep")
        val items = root.listFiles() ?: throw IOException("Unreadable pack directory")
        for (item in items) {
            // Any symbolic link fails the entire pack rather than being skipped.
            if (Files.isSymbolicLink(item.toPath())) throw IOException("Pack contains a link")
            if (item.isDirectory) {
                indexDirectory(item, depth + 1)
                continue
            }
            val name = item.name.lowercase()
            if (!name.endsWith(".dat") || name in skippedNames) continue
            if (dataFiles.put(name, item) != null) throw IOException("Ambiguous data filename: $name")
        }
    }

    private companion object {
        /**
         * Never indexed, so no component name resolves to these files.
         */
        val skippedNames = hashSetOf("clm.dat", "lid.dat", "sysdct.dat", "synth_med_fxd_bet3f22.dat")
    }
}
