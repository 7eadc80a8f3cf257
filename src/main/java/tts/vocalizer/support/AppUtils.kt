package tts.vocalizer.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.dictionary.CompiledEntry
import app.dictionary.Segment
import app.langid.AnnotatedText
import app.langid.DownloadRequest
import app.langid.Predictor
import app.langid.TextSpan
import app.pcm.VoiceTask
import app.voice.ui.SwitchSettingRow
import app.voice.ui.VoiceSettingsLambda
import app.voice.ui.UserDictionaryDraft
import app.voice.ui.draftPatternUpdater
import app.voice.ui.draftRegexUpdater
import app.voice.ui.draftReplacementUpdater
import app.voice.ui.getLanguageName
import app.voice.ui.normalizeLanguageCode
import app.voice.ui.voiceDisplayName
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import tts.vocalizer.voice.VoiceEntry

/** Helpers the project's classes call under one name. */
object AppUtils {
    /**
     * The header text a pack's engine reads, while the pack directory [dirPath] is still there;
     * null once it has gone.
     */
    @JvmStatic
    fun insertHeaderFile(text: String, dirPath: String): String? = text.takeIf { File(dirPath).isDirectory }

    /**
     * Loads a .vlid language-identification model. The file is big-endian: the magic "VLID" and
     * version 1; dimension, word count and the words (modified UTF-8, labels "__label__xxx_Script"
     * among them); bucket count, minimum and maximum n-gram length and loss type (3 is softmax,
     * any other hierarchical softmax); the sorted bucket map (-1 for none); the quantised input
     * matrix (blocks per row, block size, last block size, then codes, table, scales and scale
     * table, each as a count and its values, -1 for absent scales); the output matrix; and the
     * tree, one count and its children per node. Input rows are numbered over the non-label words
     * in file order, then the buckets.
     */
    @JvmStatic
    @Throws(IOException::class)
    internal fun loadPredictor(file: File): Predictor = DataInputStream(BufferedInputStream(file.inputStream(), 1 shl 16)).use { input ->
        val limit = file.length()
        // A count read from a damaged file must fit in what the file holds.
        fun count(unit: Int, absent: Boolean = false): Int {
            val n = input.readInt()
            if (absent && n == -1) return -1
            if (n < 0 || n.toLong() * unit > limit) throw IOException("bad model count $n")
            return n
        }
        fun bytes(n: Int) = ByteArray(n).also(input::readFully)
        fun floats(n: Int) = FloatArray(n).also { ByteBuffer.wrap(bytes(n * 4)).asFloatBuffer().get(it) }
        if (String(bytes(4), Charsets.US_ASCII) != "VLID" || input.readInt() != 1) throw IOException("not a VLID model")
        val dimension = count(1)
        val words = List(count(1)) { input.readUTF() }
        val wordIndex = HashMap<String, Int>()
        for (word in words) if (!word.startsWith("__label__")) wordIndex[word] = wordIndex.size
        val bucketCount = input.readInt()
        val minCount = input.readInt()
        val maxCount = input.readInt()
        val lossType = input.readInt()
        val bucketMap = count(8, absent = true).takeIf { it >= 0 }?.let { n -> LongArray(n) { input.readLong() } }
        val rowCount = count(1)
        val blockSize = count(1)
        val lastBlockSize = count(1)
        val codes = bytes(count(1))
        val table = floats(count(4))
        val scales = count(1, absent = true).takeIf { it >= 0 }?.let(::bytes)
        val scaleTable = count(4, absent = true).takeIf { it >= 0 }?.let(::floats)
        val matrix = DownloadRequest(dimension, rowCount, blockSize, lastBlockSize, codes, table, scales, scaleTable)
        val output = floats(count(4))
        val tree = Array(count(4)) { IntArray(count(4)) { input.readInt() } }
        Predictor(words, wordIndex, bucketCount, minCount, maxCount, lossType, bucketMap, matrix, output, tree)
    }

    /** Where [offset] lands once the [segments] that end at or before it are replaced. */
    @JvmStatic
    fun computeShiftedOffset(offset: Int, segments: List<Segment>): Int =
        offset + segments.filter { it.end <= offset }.sumOf { it.text.length - (it.end - it.start) }

    /** [text] with each of the sorted, non-overlapping [segments] replaced by its text. */
    @JvmStatic
    fun buildEditedString(text: String, segments: List<Segment>): String = buildString(text.length) {
        var cursor = 0
        for (segment in segments) {
            if (segment.start < cursor) continue
            append(text, cursor, segment.start).append(segment.text)
            cursor = segment.end
        }
        append(text, cursor, text.length)
    }

    /**
     * [text] with the [segments] replaced; each span keeps its place, and an end that falls inside a
     * replaced range moves to that range's end, so a span stretches over its replacement.
     */
    @JvmStatic
    fun applyEditsToText(text: AnnotatedText, segments: List<Segment>): AnnotatedText {
        fun map(offset: Int, end: Boolean): Int {
            val inside = segments.firstOrNull { offset > it.start && offset < it.end }
                ?: return computeShiftedOffset(offset, segments)
            return computeShiftedOffset(inside.start, segments) + if (end) inside.text.length else 0
        }
        val spans = text.spans.map { TextSpan(map(it.start, false), map(it.end, true)) }
        return AnnotatedText(buildEditedString(text.text, segments), textutil.normalizeSpans(spans))
    }

    /** The matches of a dictionary entry in [text], less those that touch its spans. */
    @JvmStatic
    fun findMatches(text: AnnotatedText, entry: CompiledEntry): List<Segment> =
        entry.findSegments(text.text).filter { match -> text.spans.none { match.overlapsRange(it.start, it.end) } }

    /** The voices a rule can apply to: all of [voices], or those speaking one of [languages]. */
    @JvmStatic
    fun filterVoices(voices: List<*>, allLanguages: Boolean, languages: Set<*>): List<VoiceEntry> {
        val codes = languages.map { normalizeLanguageCode(it as String) }.toSet()
        return voices.map { it as VoiceEntry }.filter { allLanguages || normalizeLanguageCode(it.lang3) in codes }
    }

    /**
     * A choice of several among [options] (value and label pairs, or language codes labelled by name),
     * with an "all" row: [onAll] chooses all, [onSelect] gets the chosen set (empty for all).
     */
    @Composable
    @JvmStatic
    fun SelectionGroup(label: String, options: List<*>, all: Boolean, selected: Set<*>, onAll: () -> Any?, onSelect: Function1<*, *>) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            CheckRow("全部", "$label-all", all) { onAll() }
            for (option in options) {
                val (value, text) = if (option is Pair<*, *>) option.first as String to option.second as String else option as String to getLanguageName(option)
                val checked = !all && value in selected
                CheckRow(text, "$label-option:$value", checked) {
                    val current = selected.map { it as String }.toSet()
                    H.p_2.uncheckedCast<(Set<String>) -> Any?>(onSelect)(if (all) setOf(value) else if (checked) current - value else current + value)
                }
            }
        }
    }

    /** [SelectionGroup] for the compiled-form callers. */
    @JvmStatic
    fun SelectionGroup(
        label: String, options: List<*>, all: Boolean, selected: Set<*>, onAll: Function0<*>, onSelect: Function1<*, *>,
        composer: H.p_2, changed: Int,
    ) = H.p_2.draw(composer) { SelectionGroup(label, options, all, selected, onAll, onSelect) }

    @Composable
    private fun CheckRow(text: String, tag: String, checked: Boolean, onClick: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Checkbox, onClick = onClick).testTag(tag),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked, null)
            Text(text, Modifier.padding(start = 8.dp))
        }
    }

    /**
     * The user-dictionary rule editor: the regular-expression switch, the pattern and its replacement,
     * and the rows that open the language and voice choosers. Each edit hands a new draft to [onChange].
     */
    @Composable
    @JvmStatic
    fun DictionaryEditor(
        draft: UserDictionaryDraft, languages: List<*>, voices: List<*>, onChange: (UserDictionaryDraft) -> Unit,
        onLanguages: () -> Any?, onVoices: () -> Any?,
    ) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            SwitchSettingRow("dictionary-regex", "正则表达式", 2131034128, draft.regex, onCheckedChange = draftRegexUpdater(draft, onChange))
            OutlinedTextField(
                draft.pattern, draftPatternUpdater(draft, onChange), Modifier.fillMaxWidth().testTag("dictionary-pattern"),
                label = { Text(if (draft.regex) "正则表达式" else "原文本") }, singleLine = true,
            )
            OutlinedTextField(
                draft.replacement, draftReplacementUpdater(draft, onChange), Modifier.fillMaxWidth().testTag("dictionary-replacement"),
                label = { Text("替换文本") }, singleLine = true,
            )
            val languageText = if (draft.allLanguages) "全部" else draft.languages.joinToString("、") { getLanguageName(it) }
            ChooserRow("语言：$languageText", "dictionary-languages", onLanguages)
            val voiceText = if (draft.allVoices) "全部" else voices.map { it as VoiceEntry }.filter { it.id in draft.voices }
                .joinToString("、") { it.voiceDisplayName() }.ifEmpty { draft.voices.joinToString("、") }
            ChooserRow("声音：$voiceText", "dictionary-voices", onVoices)
            // A text to try the rule on, and what the rule makes of it (VoiceTask mode 2).
            val testText = remember { mutableStateOf<String?>("") }
            val tested = remember { mutableStateOf<String?>(null) }
            LaunchedEffect(draft, testText.value) { VoiceTask(draft, testText, tested, 2)() }
            OutlinedTextField(
                testText.value.orEmpty(), { testText.value = it }, Modifier.fillMaxWidth().testTag("dictionary-test"),
                label = { VoiceSettingsLambda.variant1(currentComposer, 0) }, singleLine = true,
            )
            if (!testText.value.isNullOrEmpty()) Text(tested.value.orEmpty(), Modifier.testTag("dictionary-test-result"))
        }
    }

    @Composable
    private fun ChooserRow(text: String, tag: String, onClick: () -> Any?) {
        Text(
            text,
            Modifier.fillMaxWidth().heightIn(min = 48.dp).clickable(role = Role.Button) { onClick() }.testTag(tag).padding(vertical = 12.dp),
        )
    }
}
