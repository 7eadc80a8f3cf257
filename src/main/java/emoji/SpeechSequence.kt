package emoji

import java.io.InputStream
import service.LocalizedEmojiNames

/**
 * Speaks emoji by name. The table (asset emoji/names.tsv) has one line per emoji sequence: the
 * sequence, its Chinese name and its English name, separated by tabs; lines starting with # are
 * comments.
 */
class SpeechSequence(input: InputStream) {
    private val chinese = HashMap<String, String>()
    private val english = HashMap<String, String>()
    private var longest = 1

    init {
        input.bufferedReader(Charsets.UTF_8).useLines { lines ->
            for (line in lines) {
                if (line.isBlank() || line.startsWith("#")) continue
                val cells = line.split('\t')
                if (cells.size < 3) continue
                val sequence = cells[0].replace("\uFE0F", "")
                chinese[sequence] = cells[1]
                english[sequence] = cells[2]
                longest = maxOf(longest, sequence.length)
            }
        }
    }

    /**
     * Replaces each known sequence, longest first, by its name in the voice's language: the
     * locale's own name, then the language's name list, then Chinese for zho/yue/iii voices and
     * English for all others. Variation selectors are dropped. Returns null when nothing was
     * replaced.
     */
    fun replaceWithNames(text: String, lang3: String, names: Map<String, String>, localized: LocalizedEmojiNames?): String? {
        val chineseVoice = lang3 == "zho" || lang3 == "yue" || lang3 == "iii"
        val source = text.replace("\uFE0F", "")
        val out = StringBuilder(source.length + 16)
        var replaced = false
        var index = 0
        while (index < source.length) {
            var length = minOf(longest, source.length - index)
            var name: String? = null
            while (length > 0 && name == null) {
                val sequence = source.substring(index, index + length)
                name = if (sequence in english) {
                    localized?.nameOf(sequence) ?: names[sequence] ?: if (chineseVoice) chinese[sequence] else english[sequence]
                } else null
                if (name == null) length--
            }
            if (name == null) {
                out.append(source[index])
                index++
                continue
            }
            // Names in spaced scripts are set apart from the words around them.
            if (!chineseVoice && out.isNotEmpty() && !out.last().isWhitespace()) out.append(' ')
            out.append(name)
            if (!chineseVoice) out.append(' ')
            replaced = true
            index += length
        }
        return if (replaced) out.toString() else null
    }
}
