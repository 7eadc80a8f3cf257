/*
 * Scores text against a chosen subset of label entries using its words and character n-grams.
 * `predict` splits the text on whitespace and averages quantized input rows for each token, its
 * hashed n-grams and a trailing `</s>` into a hidden vector, then takes dot products with rows of
 * `outputMatrix`. With lossType 3, label rows are scored directly; otherwise log scores are summed
 * down the tree to the label leaves. It returns the included labels with probabilities summing to
 * 1, highest first, or an empty list on cancellation, empty input or a non-finite score.
 */
package app.langid

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max

/**
 * Word rows in `matrix` come first and n-gram bucket rows follow at `wordIndex.size`. `tree`
 * indices below words.size are word entries; each node above keeps its two children in its first
 * two slots.
 */
internal class Predictor(
    val words: List<String>,
    val wordIndex: HashMap<String, Int>,
    val bucketCount: Int,
    val minCount: Int,
    val maxCount: Int,
    val lossType: Int,
    val bucketMap: LongArray?,
    val matrix: DownloadRequest,
    val outputMatrix: FloatArray,
    val tree: Array<IntArray>
) {

    fun predict(
        text: CharSequence,
        includeLabel: (String) -> Boolean,
        canceled: () -> Boolean,
    ): List<Prediction> {
        // Empty text, or a cancellation before any work, gives no predictions.
        if (text.isEmpty() || canceled()) return emptyList()
        val labels = ArrayList<Int>()
        words.forEachIndexed { index, value ->
            if (includeLabel(value)) labels.add(index)
        }
        if (labels.isEmpty()) return emptyList()
        val dim = matrix.dimension
        val hidden = FloatArray(dim)
        var tokens = 0

        // Adds one quantized input row (scaled by its norm when present) and counts it.
        fun addRow(row: Int) {
            val vector = matrix
            // The optional per-row scale is a byte read unsigned (0..255) as an index into
            // scaleTable; rows without scales use 1.
            val scale = vector.scales?.get(row)?.toInt()?.and(255)?.let(vector.scaleTable!!::get) ?: 1F
            for (column in 0..<vector.rowCount) {
                // Each column of a row holds one unsigned byte code that picks one of 256 stored
                // blocks. Example with blockSize 4: column 2 with code 7 reads from table index
                // 2*256*4+7*4 = 2076 and adds 4 values into hidden[8..11]; the last column uses
                // lastBlockSize.
                val code = vector.codes[row * vector.rowCount + column].toInt().and(255)
                val width = if (column == vector.rowCount - 1) vector.lastBlockSize else vector.blockSize
                val source = column * 256 * vector.blockSize + code * width
                val destination = column * vector.blockSize
                for (index in 0..<width) hidden[destination + index] += vector.table[source + index] * scale
            }
            tokens++
        }

        // Adds the word's own row and the rows of its hashed character n-grams; false once canceled.
        fun addToken(word: String): Boolean {
            if (canceled()) return false
            // Empty and label tokens add nothing but don't stop the scan.
            if (word.isEmpty() || word.startsWith(LABEL_PREFIX)) return true
            wordIndex[word]?.let { addRow(it) }
            if (word == EOS) return true
            // Kotlin encodes to UTF-8 here; the angle brackets mark the word's start and end for
            // the n-grams.
            val value = "<$word>".toByteArray()
            for (start in value.indices) {
                if (canceled()) return false
                // n-grams start only at the first byte of a UTF-8 character
                if (value[start].toInt().and(0xC0) == 0x80) continue
                var hash = -0x7ee3623b
                var position = start
                var items = 0
                while (position < value.size && items < maxCount) {
                    // FNV-1a over one whole UTF-8 character
                    do {
                        // Bytes at or above 0x80 are sign-extended before the xor.
                        hash = hash xor value[position].toInt()
                        hash *= 16777619
                        position++
                    } while (position < value.size && value[position].toInt().and(0xC0) == 0x80)
                    // The test below skips single-character n-grams that are the opening or
                    // closing bracket. Example: "ab" with minCount 1 and maxCount 2 over "<ab>"
                    // keeps "<a", "a", "ab", "b", "b>" and skips "<" and ">".
                    items++
                    if (items >= minCount && (items != 1 || start != 0 && position != value.size)) {
                        // The hash is read as an unsigned 32-bit value, so the bucket falls in 0
                        // until bucketCount.
                        var bucket = (hash.toLong().and(0xffff_ffffL) % bucketCount).toInt()
                        val entries = bucketMap
                        if (entries != null) {
                            // Entries must be sorted ascending, with a bucket in the high 32 bits
                            // and its remapped row in the low 32. The insertion point of bucket
                            // shl 32 is the first entry for that bucket, and a bucket with no
                            // entry is skipped.
                            val key = bucket.toLong() shl 32
                            val index = entries.binarySearch(key).let { if (it >= 0) it else -it - 1 }
                            if (index >= entries.size || (entries[index].ushr(32)).toInt() != bucket) continue
                            bucket = entries[index].toInt()
                        }
                        addRow(wordIndex.size + bucket)
                    }
                }
            }
            return true
        }

        var start = 0
        var index = 0
        while (true) {
            // Cancellation is polled once every 256 characters.
            if (index.and(255) == 0 && canceled()) return emptyList()
            // Tokens end at spaces, newlines, tabs, vertical tabs, form feeds, NUL or the end of
            // the text; runs of separators produce empty ranges, which are skipped.
            if (index == text.length || text[index] in " \n\r\t\u000B\u000C\u0000") {
                if (index > start && !addToken(text.subSequence(start, index).toString())) {
                    return emptyList()
                }
                start = index + 1
            }
            if (index == text.length) break
            index++
        }
        // If no token produced a row, the text gets no prediction.
        if (!addToken(EOS) || tokens == 0) return emptyList()
        val scale = 1F / tokens
        for (index in 0..<dim) hidden[index] *= scale
        // Large enough for label indices below words.size and for output rows up to
        // outputMatrix.size / dim.
        val activations = FloatArray(max(words.size, outputMatrix.size / dim))
        val selected = tree
        val visited = BooleanArray(selected.size)
        if (selected.isNotEmpty()) {
            // Marks the requested labels, then each node with a marked child. This single upward
            // pass works only if every child has a lower index than its parent.
            labels.forEach { visited[it] = true }
            for (node in words.size..<selected.size) {
                var seen = false
                for (parent in selected[node]) if (parent >= 0 && visited[parent]) {
                    seen = true
                    break
                }
                visited[node] = seen
            }
        }
        // Any lossType other than 3 scores only the marked internal nodes, using output row node -
        // words.size.
        val active = when (lossType) {
            3 -> labels
            else -> ArrayList<Int>().also { result ->
                for (word in words.size..<selected.size) if (visited[word]) result.add(word)
            }.map { it - words.size }
        }
        active.forEach { row ->
            if (canceled()) return emptyList()
            var total = 0F
            val offset = row * dim
            for (index in 0..<dim) total += hidden[index] * outputMatrix[offset + index]
            if (!total.isFinite()) return emptyList()
            activations[row] = total
        }
        if (lossType == 3) {
            // Subtracting the maximum keeps exp in range. For example, scores 2 and 0 become 1 and
            // about 0.135, which normalize to about 0.88 and 0.12.
            val maximum = labels.maxOf { activations[it] }
            labels.forEach { activations[it] = exp(activations[it] - maximum) }
        } else {
            val scores = FloatArray(selected.size)
            // Walks down from the last node, whose score starts at 0. Each marked child gets its
            // parent's score plus ln(1-p) on the left or ln(p) on the right, where p is the
            // sigmoid of the node's activation; adding 1e-5 keeps the log finite when p is 0 or 1.
            for (node in selected.lastIndex downTo words.size) {
                if (canceled()) return emptyList()
                if (!visited[node]) continue
                val probability = (1.0 / (exp(-activations[node - words.size].toDouble()) + 1)).toFloat()
                val edge = selected[node]
                val left = edge[0]
                val right = edge[1]
                if (left >= 0 && visited[left]) scores[left] = scores[node] + ln(1.0 - probability + 1.0e-5).toFloat()
                if (right >= 0 && visited[right]) scores[right] = scores[node] + ln(probability + 1.0e-5).toFloat()
            }
            val maximum = labels.maxOf { scores[it] }
            labels.forEach { activations[it] = exp(scores[it] - maximum) }
        }
        if (canceled()) return emptyList()
        var total = 0.0
        labels.forEach { total += activations[it] }
        // Dividing by the sum makes the probabilities add up to 1.
        return labels
            .map { Prediction(words[it], (activations[it] / total).toFloat()) }
            .sortedWith(compareByDescending<Prediction> { it.probability })
    }

    private companion object {
        private const val EOS = "</s>"
        private const val LABEL_PREFIX = "__label__"
    }
}
