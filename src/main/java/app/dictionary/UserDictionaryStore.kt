/*
 * Keeps the user dictionary in memory as a list of entries plus a list of compiled rules, reading
 * and writing an optional JSON file. reload reads the file when present, then normalizes and
 * validates the entries and publishes both lists. update does the same for caller-supplied entries
 * but saves before publishing, so an invalid entry or failed write leaves the earlier lists in
 * place. Both methods are synchronized, while readers take the current lists from the atomic
 * references without locking. Saving writes a temporary file in the same directory, syncs it, then
 * moves it over the target.
 */
package app.dictionary

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null file keeps the dictionary in memory only: reload then publishes an empty list, and update
 * skips saving.
 */
class UserDictionaryStore internal constructor(private val file: File?) {
    /**
     * Holds every normalized entry, disabled ones included, while rules holds only the enabled
     * ones.
     */
    private val entriesRef = AtomicReference<List<UserDictionaryEntry>>(emptyList())

    /** The enabled entries, compiled, as the synthesis path reads them. */
    val rules = AtomicReference<List<CompiledEntry>>(emptyList())

    fun getEntries(): List<UserDictionaryEntry> = entriesRef.get()

    @Synchronized
    fun reload(): List<UserDictionaryEntry> {
        // A missing file counts as an empty dictionary; an unreadable or invalid one throws from
        // load before anything is published.
        val loaded = file?.takeIf { it.exists() }?.let(::load).orEmpty()
        val normalized = loaded.normalizeEntries()

        entriesRef.set(normalized)
        rules.set(normalized.compileEntries())
        return entriesRef.get()
    }

    @Synchronized
    fun update(entries: List<UserDictionaryEntry>) {
        // Normalizing and compiling first means an invalid entry throws before the file or the
        // published lists change.
        val normalized = entries.normalizeEntries()
        val compiled = normalized.compileEntries()

        // Saving comes before publishing, so a failed write leaves the in-memory lists unchanged.
        file?.let { save(it, normalized) }
        entriesRef.set(normalized)
        rules.set(compiled)
    }

    companion object {
        /**
         * The only version load accepts and the one save writes.
         */
        private const val SchemaVersion = 1
        /**
         * Bounds both loaded files and updates.
         */
        private const val MaxEntries = 2000
        /**
         * Bounds the pattern and replacement lengths, counted in UTF-16 chars.
         */
        private const val MaxTextLength = 8192

        /**
         * Rejects bad JSON, a wrong format tag or version, too many entries or a non-object entry
         * with IOException; missing fields fall back to defaults.
         */
        private fun load(file: File): List<UserDictionaryEntry> {
            val text = file.inputStream().use { it.readBytes().toString(Charsets.UTF_8) }
            val root = try {
                JSONObject(text)
            } catch (failure: Exception) {
                throw IOException("用户词典 JSON 损坏", failure)
            }
            // A missing or different format tag is rejected.
            if (root.optString("format") != "vocalizer.user-dictionary") {
                throw IOException("不支持的用户词典格式")
            }
            // Defaulting to -1 makes a missing version fail the check.
            if (root.optInt("version", -1) != SchemaVersion) {
                throw IOException("不支持的用户词典版本")
            }
            // A file without an entries array loads as an empty dictionary.
            val array = root.optJSONArray("entries") ?: JSONArray()
            if (array.length() > MaxEntries) throw IOException("用户词典条目过多")
            return buildList(array.length()) {
                for (index in 0 until array.length()) {
                    // One bad element fails the whole load rather than being skipped.
                    val item = array.optJSONObject(index) ?: throw IOException("用户词典条目无效")
                    // A missing scope yields empty sets; with both all flags defaulting to true,
                    // the entry then applies everywhere.
                    val scope = item.optJSONObject("scope") ?: JSONObject()
                    val languages = scope.optJSONArray("languages").toStringSet()
                    val voices = scope.optJSONArray("voices").toStringSet()
                    // A missing id gets a fresh UUID, so it changes on each reload; a missing
                    // order falls back to the array index, e.g. the third element gets 2.
                    add(
                        UserDictionaryEntry(
                            id = item.optString("id").ifEmpty { UUID.randomUUID().toString() },
                            enabled = item.optBoolean("enabled", true),
                            regex = item.optBoolean("regex", false),
                            pattern = item.optString("pattern"),
                            replacement = item.optString("replacement"),
                            allLanguages = item.optBoolean("allLanguages", true),
                            languages = languages,
                            allVoices = item.optBoolean("allVoices", true),
                            voices = voices,
                            order = item.optInt("order", index),
                        ),
                    )
                }
            }
        }

        /**
         * Writes the same format tag and version that load checks, with languages and voices
         * nested under scope as load reads them.
         */
        private fun save(file: File, entries: List<UserDictionaryEntry>) {
            // Using the absolute path means a bare file name still resolves to a parent directory.
            val parent = file.absoluteFile.parentFile
                ?: throw IOException("用户词典没有父目录")
            if (!parent.isDirectory && !parent.mkdirs()) {
                throw IOException("无法创建用户词典目录")
            }
            val root = JSONObject()
                .put("format", "vocalizer.user-dictionary")
                .put("version", SchemaVersion)
            root.put(
                "entries",
                JSONArray().also { array ->
                    entries.forEach { entry ->
                        array.put(
                            JSONObject()
                                .put("id", entry.id)
                                .put("enabled", entry.enabled)
                                .put("regex", entry.regex)
                                .put("pattern", entry.pattern)
                                .put("replacement", entry.replacement)
                                .put("allLanguages", entry.allLanguages)
                                .put("allVoices", entry.allVoices)
                                .put("order", entry.order)
                                .put(
                                    "scope",
                                    JSONObject()
                                        .put("languages", JSONArray(entry.languages.toList()))
                                        .put("voices", JSONArray(entry.voices.toList())),
                                ),
                        )
                    }
                },
            )
            // Write to a temporary file first, then move it over the target.
            val temporary = java.io.File.createTempFile("user-dictionary-", ".tmp", parent)
            // The temporary file sits in the target's directory, so the move stays within one file
            // system.
            try {
                temporary.outputStream().use { output ->
                    output.write(root.toString(2).toByteArray(Charsets.UTF_8))
                    output.flush()
                    // Syncing forces the bytes to the storage device before the move, so the file
                    // moved into place holds the full content.
                    output.fd.sync()
                }
                try {
                    // An atomic move swaps the target in one step, so readers see either the old
                    // file or the new one.
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // Where atomic moves are unsupported, a plain replacing move is used instead.
                    Files.move(
                        temporary.toPath(),
                        file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                }
            } finally {
                // After a successful move the temporary path is gone, so this only removes it when
                // writing or moving failed.
                Files.deleteIfExists(temporary.toPath())
            }
        }

        /**
         * Each element is read as a string, trimmed and dropped if blank; duplicates collapse into
         * one.
         */
        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null) return emptySet()
            return buildSet(length()) {
                for (index in 0 until length()) {
                    optString(index).trim().toString().takeIf(String::isNotEmpty)?.let(::add)
                }
            }
        }

        /**
         * Any invalid entry throws IllegalArgumentException, so the whole list is rejected rather
         * than partly applied.
         */
        private fun List<UserDictionaryEntry>.normalizeEntries(): List<UserDictionaryEntry> {
            if (size > MaxEntries) throw IllegalArgumentException("用户词典条目过多")
            // Languages are trimmed and lowercased with Locale.ROOT, e.g. " EN " becomes "en",
            // which is the form matchesScope looks up.
            return mapNotNull { entry ->
                val languages = entry.languages
                    .map { it.trim().toString().lowercase(Locale.ROOT) }
                    .filter(String::isNotEmpty)
                    .toSortedSet()
                // Voices are only trimmed, so their case must match the voice id exactly.
                val voices = entry.voices
                    .map { it.trim().toString() }
                    .filter(String::isNotEmpty)
                    .toSortedSet()
                // An "all" scope carries no explicit selection.
                val normalized = entry.copy(
                    id = entry.id.trim().toString().ifEmpty { UUID.randomUUID().toString() },
                    pattern = entry.pattern,
                    replacement = entry.replacement,
                    languages = if (entry.allLanguages) emptySet() else languages,
                    voices = if (entry.allVoices) emptySet() else voices,
                )
                // Pattern and replacement are never trimmed, so leading and trailing spaces stay
                // significant.
                val pattern = normalized.pattern
                if (pattern.isEmpty()) throw IllegalArgumentException("原文本不能为空")
                if (pattern.length > MaxTextLength) throw IllegalArgumentException("原文本过长")
                if (normalized.replacement.length > MaxTextLength) {
                    throw IllegalArgumentException("替换文本过长")
                }
                // A selection that empties after trimming still fails, e.g. allLanguages false
                // with only " " as a language.
                if (!normalized.allLanguages && normalized.languages.isEmpty()) {
                    throw IllegalArgumentException("至少选择一种语言，或选择全部语言")
                }
                if (!normalized.allVoices && normalized.voices.isEmpty()) {
                    throw IllegalArgumentException("至少选择一个声音，或选择全部声音")
                }
                // The regex is compiled here only to reject bad syntax early; the result is
                // discarded.
                if (normalized.regex) {
                    try {
                        Pattern.compile(pattern)
                    } catch (failure: PatternSyntaxException) {
                        throw IllegalArgumentException(
                            "正则表达式无效：${failure.description ?: failure.message}",
                            failure,
                        )
                    }
                }
                // sortedBy is stable and renumbering starts at zero, e.g. orders 5, 2, 5 become 1,
                // 0, 2, with the two fives keeping their list positions.
                normalized
            }
                .sortedBy(UserDictionaryEntry::order)
                .mapIndexed { index, entry -> entry.copy(order = index) }
        }

        /**
         * Keeps only enabled entries, in their sorted order, each paired with its Regex or with
         * null for a literal entry.
         */
        private fun List<UserDictionaryEntry>.compileEntries(): List<CompiledEntry> {
            return filter(UserDictionaryEntry::enabled)
                .map { entry ->
                    CompiledEntry(
                        source = entry,
                        regexValue = try {
                            // A syntax failure here is reported as the same
                            // IllegalArgumentException that normalizeEntries raises.
                            if (entry.regex) Regex(entry.pattern) else null
                        } catch (failure: PatternSyntaxException) {
                            throw IllegalArgumentException(
                                "正则表达式无效：${failure.description ?: failure.message}",
                                failure,
                            )
                        },
                    )
                }
        }
    }
}
