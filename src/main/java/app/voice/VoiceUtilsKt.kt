/*
 * Collects stand-alone helpers for a voice app: building maps from pairs, a least-squares fit of
 * degree up to 2, user text replacement rules, loading emoji assets from a tab-style table and
 * JSON, finding emoji metadata in a font, filling EditorInfo surrounding text, 16-bit PCM
 * conversion and silence trimming, and several Compose composables for the voice download screens.
 * Most functions are independent; mapCapacity sizes the hash maps built by mapOfPairs, pairsToMap
 * and loadEmojiI18nTable, polyFitLeastSquares relies on dot, and the PCM scanners share
 * bytesPerFrame and hasNonSilentFrame. readJsonObject and readJsonValue recurse into each other,
 * and setInitialSurroundingText writes through setSurroundingText. Each composable opens a group,
 * skips its body when its inputs are unchanged and the composer allows it, caches lambdas in
 * remembered slots, and registers a restart object that calls it again with the same arguments.
 */
@file:JvmName("VoiceUtilsKt")

package app.voice

import androidx.compose.runtime.MutableState
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.res.AssetManager
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import android.view.inputmethod.EditorInfo

import B.X_2

import E.k1_2

import H.V_2

import emoji.EmojiI18nTable

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Collections
import java.util.NoSuchElementException
import java.util.TreeMap

import packagelist.PackageItemRestart

import q0.T_2

import app.voice.ui.UserDictionaryDraft

import s0.a0_2

import scroll.F_2

import t0.N_2
import t0.k0_2

import tts.vocalizer.VocalizerApp

import u1.l_2
import u1.m_2
import u1.o_2
import u1.u_2
import u1.v_2
import u1.x_2

import app.regex.FunctionAdapter
import app.voice2.DownloadProgress
import app.voice2.DownloadState
import app.voice2.VoiceCatalogPackage
import app.voice2.VoiceCatalogVoice

import app.langid.SettingsActionHandler

import voiceui.DownloadConfirmButton
import app.voice.ui.DownloadProgressCard
import app.voice.ui.VoiceItemSemantics
import app.voice.ui.SettingsScreenContent
import app.voice.ui.ActionRunner
import voiceui.VoiceDialogRestart
import app.voice.ui.DialogContentLambda

import x.I_2

/**
 * Builds an insertion-ordered map, taking each pair's d as key and e as value; a repeated key
 * keeps its first position but ends up with the last value.
 */
fun mapOfPairs(vararg pairs: t1.f_2<*, *>): Map<*, *> {
    if (pairs.size > 0) {
        // Sized through mapCapacity so that filling never rehashes: 5 pairs give 5 / 0.75 + 1 =
        // 7.67, so 7.
        val map = LinkedHashMap<Any?, Any?>(mapCapacity(pairs.size))
        for (pair in pairs) {
            map.put(pair.d, pair.e)
        }
        return map
    }
    // No pairs returns the shared v_2.d object rather than a new map.
    return v_2.d
}

/**
 * Least-squares fit of a polynomial of degree at most 2 through the given points,
 * solved by QR decomposition (Gram-Schmidt) and back substitution.
 */
fun polyFitLeastSquares(x: FloatArray, y: FloatArray, sampleCount: Int, coefficients: FloatArray) {
    // Zero samples go to h.b_2.e0 before any array is allocated, because every size below is
    // derived from sampleCount.
    if (sampleCount == 0) {
        h.b_2.e0("At least one point must be provided")
    }
    // Degree is capped by the number of points: one point fits a constant (degree 0), two fit a
    // line, three or more fit a quadratic.
    var degree = 2
    if (2 >= sampleCount) {
        degree = sampleCount - 1
    }
    val termCount = degree + 1
    // powers[row][column] holds x[column] raised to row, built by repeated multiplication from a
    // row of ones; these rows are the columns of the design matrix.
    val powers = Array(termCount) { FloatArray(sampleCount) }
    for (column in 0 until sampleCount) {
        powers[0][column] = 1.0f
        for (row in 1 until termCount) {
            powers[row][column] = powers[row - 1][column] * x[column]
        }
    }
    // orthonormal receives the Q vectors and upper the triangular R, so that Q times R reproduces
    // powers.
    val orthonormal = Array(termCount) { FloatArray(sampleCount) }
    val upper = Array(termCount) { FloatArray(termCount) }
    for (row in 0 until termCount) {
        val basis = orthonormal[row]
        System.arraycopy(powers[row], 0, basis, 0, sampleCount)
        // Each projection is taken against the already reduced basis (modified Gram-Schmidt),
        // which loses less orthogonality to rounding than projecting the raw column.
        for (previous in 0 until row) {
            val previousBasis = orthonormal[previous]
            val projection = dot(basis, previousBasis)
            for (k in 0 until sampleCount) {
                basis[k] -= previousBasis[k] * projection
            }
        }
        var norm = Math.sqrt(dot(basis, basis).toDouble()).toFloat()
        // The floor stops a division by zero when a column is dependent on earlier ones, for
        // example when every x is equal.
        if (norm < 1e-06f) {
            norm = 1e-06f
        }
        val inverse = 1.0f / norm
        for (k in 0 until sampleCount) {
            basis[k] *= inverse
        }
        val upperRow = upper[row]
        for (k in 0 until termCount) {
            // Entries left of the diagonal are zero; the rest are the projections of each power
            // column onto this basis vector.
            upperRow[k] = if (k < row) 0.0f else dot(basis, powers[k])
        }
    }
    // Back substitution from the highest term down: coefficients[row] = (q_row · y − Σ
    // upper[row][k]·coefficients[k] for k > row) / upper[row][row]. Points (0,1), (1,3), (2,5)
    // give about [1, 2, 0], that is y = 1 + 2x. Only entries 0 to degree are written, so with
    // fewer than three points the higher slots keep whatever the caller had left in them.
    for (row in degree downTo 0) {
        var value = dot(orthonormal[row], y)
        val upperRow = upper[row]
        val next = row + 1
        if (next <= degree) {
            var k = degree
            while (true) {
                value -= upperRow[k] * coefficients[k]
                if (k == next) {
                    break
                }
                k--
            }
        }
        coefficients[row] = value / upperRow[row]
    }
}

/**
 * Applies one user dictionary rule: an empty pattern, or a pattern or replacement longer than 8192
 * characters, raises IllegalArgumentException before any text is touched. The rule's regex flag
 * chooses between the O1.j_2 path and the O1.s_2.i0 path, and the length limits hold for both.
 */
fun applyReplacement(rule: UserDictionaryDraft, text: String): String {
    val pattern = rule.pattern
    if (pattern.length == 0) {
        throw IllegalArgumentException("\u539f\u6587\u672c\u4e0d\u80fd\u4e3a\u7a7a")
    }
    if (pattern.length > 8192) {
        throw IllegalArgumentException("")
    }
    val replacement = rule.replacement
    if (replacement.length > 8192) {
        throw IllegalArgumentException("\u66ff\u6362\u6587\u672c\u8fc7\u957f")
    }
    // The pattern is compiled again on every call; nothing is cached between rules.
    val regex = if (rule.regex) O1.j_2(pattern) else null
    if (regex != null) {
        return regex.f(text, replacement)
    }
    return O1.s_2.i0(text, pattern, replacement)
}

/**
 * Reads the whole table asset as UTF-8 text and the sources JSON, checks the header, then builds a
 * locale-to-column map, a sequence-to-row map and one array of cells per row. Empty cells are
 * stored as null, so a lookup cannot tell a blank translation from a missing one.
 */
@Throws(IOException::class)
fun loadEmojiI18nTable(manager: AssetManager): EmojiI18nTable {
    val tableText = manager.open("").use { stream ->
        String(a.a_2.N(stream), StandardCharsets.UTF_8)
    }
    val sources = manager.open("emoji/sources_i18n.json").use { stream -> readJsonObject(stream) }
    var lines: List<*> = O1.l_2.G0(tableText, charArrayOf())
    // A final empty element, as a trailing newline would produce, is dropped so that it is not
    // read as a data row of the wrong width.
    val lastLine = m_2.N0(lines) as String?
    if (lastLine != null && lastLine.length == 0) {
        lines = lines.subList(0, lines.size - 1)
    }
    if (lines.isEmpty()) {
        throw IOException("Invalid emoji i18n table")
    }
    val header: List<*> = O1.l_2.G0(O1.l_2.F0(lines[0] as String, "\r"), charArrayOf())
    // At least three columns are required, so there is always one locale column between "sequence"
    // and "missing".
    if (header.size < 3 || m_2.F0(header) != "sequence" || m_2.M0(header) != "missing") {
        throw IOException("Invalid emoji i18n header")
    }
    // Columns between "sequence" and "missing" are the locales.
    val localeColumns = header.subList(1, header.size - 1)
    // The loop below stores entry.b (the column name) as the key and entry.a as the value, so
    // columnIndex is keyed by locale name in header order.
    val indexedColumns = N1.k_2(1, N1.i_2(4, localeColumns))
    val capacity = mapCapacity(o_2.s0(indexedColumns))
    // The capacity is never below 16, even for a header with a single locale.
    val columnIndex = LinkedHashMap<Any?, Any?>(if (capacity < 16) 16 else capacity)
    val iterator = indexedColumns.iterator()
    while (true) {
        val indexingIterator = iterator as kotlin.jvm.internal.a_2
        if (!(indexingIterator.f as Iterator<*>).hasNext()) {
            break
        }
        val entry = indexingIterator.next() as x_2
        columnIndex.put(entry.b as String, entry.a)
    }
    val columnCount = header.size
    // Row numbers start at 0 for the first line after the header.
    val rowIndex = HashMap<Any?, Any?>(lines.size - 1, 0.75f)
    val rowCount = lines.size - 1
    val rows = arrayOfNulls<Array<String?>>(rowCount)
    var row = 0
    while (row < rowCount) {
        val next = row + 1
        val cells: List<*> = O1.l_2.G0(O1.l_2.F0(lines[next] as String, "\r"), charArrayOf())
        // A single row of the wrong width aborts the whole load; nothing built so far is returned.
        if (cells.size != columnCount) {
            row += 2
            throw IOException("" + row + "" + cells.size + "" + columnCount)
        }
        // cells[0] is the sequence; when two rows share one, rowIndex keeps the later row number,
        // while both rows stay in rows.
        rowIndex.put(cells[0], row)
        val cellCount = localeColumns.size
        val values = arrayOfNulls<String>(cellCount)
        var column = 0
        // Copies only the locale cells: index 0 (sequence) and the last index (missing) are left
        // out, so values[column] lines up with localeColumns[column].
        while (column < cellCount) {
            val nextColumn = column + 1
            val cell = cells[nextColumn] as CharSequence
            values[column] = if (cell.length == 0) null else cell as String
            column = nextColumn
        }
        rows[row] = values
        row = next
    }
    // Anything other than a list falls back to u_2.d, and non-string items inside the list are
    // dropped.
    val locales = sources.get("locales_without_spoken_emoji")
    val localeList = if (locales is List<*>) locales else null
    val filtered: List<*>?
    if (localeList != null) {
        val strings = ArrayList<Any?>()
        filtered = strings
        for (item in localeList) {
            if (item is String) {
                strings.add(item)
            }
        }
    } else {
        filtered = null
    }
    val localesWithoutSpeech = if (filtered == null) u_2.d else filtered
    // The parsed sources map is handed on whole, so other keys stay readable through the table.
    return EmojiI18nTable(m_2.X0(localeColumns), columnIndex, rowIndex, rows, localesWithoutSpeech, sources, null)
}

/**
 * Locates the emoji metadata inside a font: walks the table directory to the
 * 'meta' table, then looks for its 'Emji' or 'emji' entry.
 */
@Throws(IOException::class)
fun readEmojiMetadata(buffer: MappedByteBuffer): i1.b_2 {
    // Works on a duplicate so the caller's position and byte order stay as they were; font headers
    // are big-endian.
    val data = buffer.duplicate()
    data.order(ByteOrder.BIG_ENDIAN)
    (data as Buffer).position(data.position() + 4)
    // Reads the table count after the 4-byte version; a directory of more than 100 tables is
    // refused as unreadable.
    val tableCount = data.getShort().toInt() and 0xffff
    if (tableCount > 100) {
        throw IOException("Cannot read metadata.")
    }
    (data as Buffer).position(data.position() + 6)
    // After the 6 bytes skipped above, the buffer is at the first 16-byte table record: tag,
    // checksum (skipped), offset, length (skipped).
    var entryIndex = 0
    var tableIndex = 0
    var metaOffset: Long
    while (true) {
        if (tableIndex >= tableCount) {
            metaOffset = -1L
            break
        }
        // Offsets are read as unsigned 32-bit by masking into a Long.
        val tag = data.getInt()
        (data as Buffer).position(data.position() + 4)
        metaOffset = data.getInt().toLong() and 0xffffffffL
        (data as Buffer).position(data.position() + 4)
        // 'meta'
        if (1835365473 == tag) {
            break
        }
        tableIndex++
    }
    // The table offset is absolute, so moving relative to the current position assumes the buffer
    // starts at the beginning of the font file.
    if (metaOffset != -1L) {
        val skip = (metaOffset - data.position()).toInt()
        (data as Buffer).position(data.position() + skip)
        (data as Buffer).position(data.position() + 12)
        // The 12 skipped bytes lead to the unsigned count of data maps in the meta table.
        val entryCount = data.getInt().toLong() and 0xffffffffL
        while (entryIndex < entryCount) {
            // Each data map record is tag, offset relative to the meta table, and a length that is
            // read and ignored.
            val tag = data.getInt()
            val offset = data.getInt().toLong() and 0xffffffffL
            data.getInt()
            // 'Emji' or 'emji'
            if (1164798569 != tag && 1701669481 != tag) {
                entryIndex++
                continue
            }
            (data as Buffer).position((offset + metaOffset).toInt())
            val metadata = i1.b_2()
            // The entry body is read little-endian: root = position + int at position, vtable =
            // root − int at root, and the short at vtable becomes metadata.f.
            data.order(ByteOrder.LITTLE_ENDIAN)
            val rootOffset = data.getInt(data.position())
            val root = data.position() + rootOffset
            metadata.g = data
            metadata.d = root
            val vtable = root - data.getInt(root)
            metadata.e = vtable
            metadata.f = (metadata.g as ByteBuffer).getShort(vtable).toInt()
            return metadata
        }
    }
    // Reached both when no meta table exists and when it holds no matching entry.
    throw IOException("Cannot read metadata.")
}

/**
 * Expects a top-level array of objects and turns each object into at most one map entry; unrelated
 * fields are skipped, objects missing either string or with an empty value add nothing, and a
 * repeated key keeps the later value.
 */
@Throws(IOException::class)
fun readJsonPairs(stream: InputStream): HashMap<Any?, Any?> {
    val map = HashMap<Any?, Any?>()
    JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
        reader.beginArray()
        while (reader.hasNext()) {
            reader.beginObject()
            var key: String? = null
            var value: String? = null
            while (reader.hasNext()) {
                val name = reader.nextName()
                if (name == "") {
                    key = reader.nextString()
                    continue
                }
                if (name == "") {
                    value = reader.nextString()
                    continue
                }
                reader.skipValue()
            }
            reader.endObject()
            if (key != null && value != null && value.length != 0) {
                // The key is passed through O1.s_2.i0 before it is stored, so lookups must use the
                // key in that same form.
                map.put(O1.s_2.i0(key, "", ""), value)
            }
        }
        reader.endArray()
    }
    return map
}

/**
 * The top level must be an object; entries keep file order, and a repeated name keeps its first
 * position with the last value.
 */
@Throws(IOException::class)
fun readJsonObject(stream: InputStream): LinkedHashMap<String, Any> {
    val map: LinkedHashMap<String, Any>
    JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
        map = LinkedHashMap()
        reader.beginObject()
        while (reader.hasNext()) {
            // Each value is read by readJsonValue, so nested objects and arrays are fully built
            // before the next name is read.
            map.put(reader.nextName(), readJsonValue(reader))
        }
        reader.endObject()
    }
    return map
}

/**
 * Reads exactly one JSON value of any kind, recursing for nested objects and arrays; any other
 * token raises IOException.
 */
@Throws(IOException::class)
fun readJsonValue(reader: JsonReader): Any {
    when (reader.peek()) {
        JsonToken.BEGIN_OBJECT -> {
            val builder = v1.e_2(8)
            reader.beginObject()
            while (reader.hasNext()) {
                builder.put(reader.nextName(), readJsonValue(reader))
            }
            reader.endObject()
            builder.c()
            builder.p = true
            // An empty object yields the shared v1.e_2.q instead of the builder just filled.
            if (builder.l > 0) {
                return builder
            }
            return v1.e_2.q
        }
        JsonToken.BEGIN_ARRAY -> {
            val builder = v1.b_2(10)
            reader.beginArray()
            while (reader.hasNext()) {
                builder.add(readJsonValue(reader))
            }
            reader.endArray()
            return h.b_2.m(builder)
        }
        JsonToken.STRING -> return reader.nextString()
        // Every number is read with nextLong, which throws NumberFormatException for values that
        // are not whole and in Long range, such as 1.5.
        JsonToken.NUMBER -> return reader.nextLong()
        JsonToken.BOOLEAN -> return reader.nextBoolean()
        // JSON null becomes Unit because the result type is non-null Any.
        JsonToken.NULL -> {
            reader.nextNull()
            return Unit
        }
        else -> throw IOException("Unexpected JSON token " + reader.peek())
    }
}

/**
 * Each non-empty line becomes one string array, with no check that rows have equal length.
 */
@Throws(IOException::class)
fun readTsvRows(stream: InputStream): ArrayList<Array<String>> {
    val rows = ArrayList<Array<String>>()
    BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
        val iterator = (a.a_2.H(reader) as N1.a_2).iterator()
        while (iterator.hasNext()) {
            val line = iterator.next() as String
            val trimmed = O1.l_2.F0(line, "\r")
            if (trimmed.length > 0) {
                rows.add((O1.l_2.G0(trimmed, charArrayOf()) as List<String>).toTypedArray())
            }
        }
    }
    // A stream with no non-empty lines is an error rather than an empty table.
    if (rows.isEmpty()) {
        throw IOException("Empty TSV table")
    }
    return rows
}

/**
 * Never returns normally: Errors and RuntimeExceptions are thrown as they are, and checked
 * exceptions are wrapped in a RuntimeException with the original as cause.
 */
fun rethrowUnchecked(throwable: Throwable) {
    if (throwable is Error) {
        throw throwable
    }
    if (throwable is RuntimeException) {
        throw throwable
    }
    throw RuntimeException(throwable)
}

/**
 * On API 30 and later the work goes to f1.a_2.a; below that the text is stored in extras under the
 * androidx key names, and at most 2048 characters around the selection are kept.
 */
fun setInitialSurroundingText(info: EditorInfo, text: CharSequence) {
    val sdk = Build.VERSION.SDK_INT
    if (sdk >= 30) {
        f1.a_2.a(info, text)
        return
    }
    if (sdk >= 30) {
        f1.a_2.a(info, text)
        return
    }
    val initialSelStart = info.initialSelStart
    val initialSelEnd = info.initialSelEnd
    // Normalises a reversed selection, so start is never after end.
    val selStart = if (initialSelStart > initialSelEnd) initialSelEnd else initialSelStart
    val selEnd = if (initialSelStart <= initialSelEnd) initialSelEnd else initialSelStart
    val length = text.length
    // A negative start or an end past the text stores null text with a 0..0 selection.
    if (selStart >= 0 && selEnd <= length) {
        val variation = info.inputType and 0xfff
        // Password variations never expose their text.
        if (variation != 129 && variation != 225 && variation != 18) {
            // Short texts are stored whole, with the selection offsets unchanged.
            if (length <= 2048) {
                setSurroundingText(info, text, selStart, selEnd)
                return
            }
            // A selection longer than 1024 characters is dropped from the copy, and the text
            // before and after it is joined with the cursor at the join.
            val selLength = selEnd - selStart
            val keptSelLength = if (selLength > 1024) 0 else selLength
            val textAfterSelection = text.length - selEnd
            val budget = 2048 - keptSelLength
            // Up to 80% of the budget goes before the selection, and budget left unused after it
            // returns to the before part. Length 5000 with selection 3000..3010: budget 2038,
            // after = min(1990, 2038 − 1630) = 408, before = 1630, so characters 1370..3418 are
            // kept with selection 1630..1640.
            var afterLength = Math.min(textAfterSelection, budget - Math.min(selStart, (budget * 0.8).toInt()))
            var beforeLength = Math.min(selStart, budget - afterLength)
            var beforeStart = selStart - beforeLength
            // Shrinks by one character at either end rather than cut a surrogate pair in half.
            if (Character.isLowSurrogate(text[beforeStart])) {
                beforeStart++
                beforeLength--
            }
            if (Character.isHighSurrogate(text[selEnd + afterLength - 1])) {
                afterLength--
            }
            val newSelEnd = beforeLength + keptSelLength
            val total = newSelEnd + afterLength
            setSurroundingText(
                info,
                if (keptSelLength != selLength)
                    TextUtils.concat(
                        text.subSequence(beforeStart, beforeStart + beforeLength),
                        text.subSequence(selEnd, afterLength + selEnd)
                    )
                else text.subSequence(beforeStart, total + beforeStart),
                beforeLength,
                newSelEnd
            )
            return
        }
        // Password input types store null text instead of their contents.
        setSurroundingText(info, null, 0, 0)
        return
    }
    setSurroundingText(info, null, 0, 0)
}

/**
 * Creates the extras bundle when missing, then stores a SpannableStringBuilder copy of the text
 * along with both selection offsets, which are positions inside the stored text.
 */
fun setSurroundingText(info: EditorInfo, text: CharSequence?, selectionHead: Int, selectionEnd: Int) {
    if (info.extras == null) {
        info.extras = Bundle()
    }
    val copy = if (text != null) SpannableStringBuilder(text) else null
    info.extras.putCharSequence("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SURROUNDING_TEXT", copy)
    info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_HEAD", selectionHead)
    info.extras.putInt("androidx.core.view.inputmethod.EditorInfoCompat.CONTENT_SELECTION_END", selectionEnd)
}

/** Writes the samples as little-endian 16-bit PCM; returns the byte count or -1. */
fun shortsToBytes(samples: ShortArray?, offset: Int, count: Int, out: ByteArray?): Int {
    // The bounds test is written as offset ≤ size − count so that offset + count cannot overflow;
    // on -1 the output array is left untouched.
    if (samples != null && out != null && offset >= 0 && count >= 0 && offset <= samples.size - count) {
        val byteCount = count * 2
        if (out.size >= byteCount) {
            for (k in 0 until count) {
                val sample = samples[offset + k]
                val position = k * 2
                // Low byte first, then high: sample 0x1234 is written as 0x34, 0x12.
                out[position] = sample.toByte()
                out[position + 1] = (sample.toInt() ushr 8).toByte()
            }
            return byteCount
        }
    }
    return -1
}

/**
 * Throws the cause held in a t1.h_2 value, the wrapper that createFailure builds; any other value,
 * null included, returns normally.
 */
fun throwOnFailure(result: Any?) {
    if (result is t1.h_2) {
        throw result.d
    }
}

/**
 * Empty input returns the shared v_2.d and one element returns an immutable singleton map; only
 * larger lists get a mutable LinkedHashMap. Every element must be a t1.f_2 or the cast throws
 * ClassCastException.
 */
fun pairsToMap(list: ArrayList<*>): Map<*, *> {
    val empty = v_2.d
    val size = list.size
    if (size != 0) {
        if (size != 1) {
            val map = LinkedHashMap<Any?, Any?>(mapCapacity(list.size))
            val count = list.size
            var index = 0
            while (index < count) {
                val item = list[index]
                index++
                val pair = item as t1.f_2<*, *>
                map.put(pair.d, pair.e)
            }
            return map
        }
        val pair = list[0] as t1.f_2<*, *>
        return Collections.singletonMap(pair.d, pair.e)
    }
    return empty
}

/**
 * Uses natural key order, so every key must be non-null and comparable with the others, or TreeMap
 * throws.
 */
fun toSortedMap(map: LinkedHashMap<Any?, Any?>): TreeMap<Any?, Any?> {
    return TreeMap(map)
}

/**
 * Returns the PCM length to keep: up to the last non-silent frame plus about
 * 40 ms of padding, or 0 when everything is silent.
 */
fun trimTrailingSilence(channels: Int, pcm: ByteArray, sampleRate: Int): Int {
    // An unsupported channel count (frame size -1) or an empty buffer keeps the whole length.
    val frameSize = bytesPerFrame(channels)
    if (frameSize > 0 && pcm.size != 0) {
        // A trailing partial frame is never scanned or kept.
        val usable = pcm.size - pcm.size % frameSize
        var end = 0
        var offset = 0
        while (offset < usable) {
            // end ends up one frame past the last frame with any non-zero sample.
            if (hasNonSilentFrame(offset, pcm, channels)) {
                end = offset + frameSize
            }
            offset += frameSize
        }
        if (end == 0) {
            return 0
        }
        // Padding is 40 ms rounded up to whole frames; 16000 Hz mono gives (640000 + 999) / 1000 =
        // 640 frames, 1280 bytes. Long arithmetic avoids overflow, and the total never exceeds the
        // whole-frame length.
        return Math.min(usable.toLong(), (sampleRate.toLong() * 40 + 999) / 1000 * frameSize + end).toInt()
    }
    return pcm.size
}

/**
 * Walks the semantics children depth-first with an explicit stack and reports each node that has
 * the scroll action and a positive value from its z0.r_2.p range. depth only grows at reported
 * nodes, so it counts scrollable ancestors, and the subtree below a reported node is searched by a
 * recursive call.
 */
fun findScrollableNodes(node: z0.o_2, depth: Int, onScrollable: y0.j_2) {
    val stack = J.d_2(arrayOfNulls<z0.o_2>(16))
    var children = node.g(false, false)
    outer@ while (true) {
        // Pushing onto the same stack keeps siblings still waiting, so jumping back here from a
        // descendant loses none of them.
        stack.d(stack.f, children)
        while (stack.l()) {
            val child = stack.n(stack.f - 1) as z0.o_2
            // Nodes failing N_2.s, or whose properties hold z0.r_2.i, are skipped along with their
            // whole subtree.
            if (N_2.s(child)) {
                val config = child.d
                val properties = config.d
                if (properties.containsKey(z0.r_2.i)) {
                    continue
                }
                val coordinator = child.c()
                if (coordinator == null) {
                    h.b_2.g0("Expected semantics node to have a coordinator.")
                }
                val rect = T_2.e(coordinator)
                val left = Math.round(rect.a_3)
                val top = Math.round(rect.b)
                val right = Math.round(rect.c)
                val bottom = Math.round(rect.d)
                val bounds = N0.i_2(left, top, right, bottom)
                // A node whose rounded bounds have zero width or height is not reported and its
                // children are not searched.
                if (left < right && top < bottom) {
                    val scrollAction = config.d.get(z0.j_2.e) as G1.e_2<Any?, Any?, Any?>?
                    val axisRange = properties.get(z0.r_2.p) as z0.i_2?
                    if (scrollAction != null && axisRange != null && ((axisRange.b as G1.a_2<*>).a() as Number).toFloat() > 0.0f) {
                        // Reports the node and searches its own subtree with the increased depth,
                        // then carries on with the remaining stack.
                        val childDepth = depth + 1
                        onScrollable.invoke(y0.l_2(child, childDepth, bounds, coordinator))
                        findScrollableNodes(child, childDepth, onScrollable)
                        continue
                    }
                    // A node with usable bounds but no scrolling has its children pushed at the
                    // unchanged depth.
                    children = child.g(false, false)
                    continue@outer
                }
            }
        }
        return
    }
}

/**
 * Shows the download confirmation dialog for one voice, with onDismiss used both for the dialog's
 * dismiss callback and inside the first content slot.
 */
fun DownloadConfirmDialog(voice: VoiceCatalogVoice, onDownload: Function1<Any?, Any?>, onDismiss: G1.a_2<*>, composer: H.p_2, changed: Int) {
    composer.S(264083054)
    // Comparing with 146 needs the "unchanged" code for voice (2) and onDownload (16) plus bit 128
    // from changed; the body is skipped only when that holds and the composer allows skipping.
    if (((changed or (if (composer.h(voice)) 4 else 2) or (if (composer.h(onDownload)) 32 else 16)) and 0x93) == 146 && composer.y()) {
        composer.M()
    } else {
        k1_2.a(
            onDismiss, P.f_2.b(-722292442, DialogContentLambda(2, onDismiss), composer), null, null,
            P.f_2.b(628027810, DialogContentLambda(3, voice), composer),
            P.f_2.b(-1181875775, DownloadConfirmButton(voice, onDownload), composer), null,
            0L, 0L, 0L, 0L, 0.0f, null, composer, 1769526, 0, 16284
        )
    }
    // The restart object runs this function again with the same arguments when the scope is
    // invalidated.
    val scope = composer.s()
    if (scope != null) {
        scope.d = VoiceDialogRestart(voice, onDownload, onDismiss, changed, 0)
    }
}

/**
 * Draws one clickable package row: a title, a size label, and semantics built from both and
 * onClick.
 */
fun PackageRow(voice: VoiceCatalogVoice, voicePackage: VoiceCatalogPackage, onClick: G1.a_2<*>, composer: H.p_2, changed: Int) {
    composer.S(-1566860340)
    val dirty = changed or (if (composer.h(voice)) 4 else 2) or (if (composer.f(voicePackage)) 32 else 16) or
        (if (composer.h(onClick)) 256 else 128)
    if ((dirty and 0x93) == 146 && composer.y()) {
        composer.M()
    } else {
        // The title falls back to the package id when the source name is blank, and to "" when
        // both are.
        var name = voicePackage.sourceName
        if (O1.l_2.z0(name)) {
            name = voicePackage.id
        }
        val title = if (O1.l_2.z0(name)) "" else name
        var sizeText: String? = voicePackage.sizeText
        val sizeLabelBlank = O1.l_2.z0(sizeText)
        // A non-blank sizeText is used as it is; only otherwise is a label derived from sizeBytes,
        // and with no byte count the label is "".
        if (sizeLabelBlank) {
            val sizeBytes = voicePackage.sizeBytes
            if (sizeBytes != null) {
                val bytes = sizeBytes.toLong()
                // Below 1024 bytes the raw count is used, below 1048576 whole kilobytes, then the
                // value divided by 1024² or 1024³ as a double: 5242880 bytes gives 5.0.
                if (bytes < 1024L) {
                    sizeText = bytes.toString() + ""
                } else if (bytes < 1048576L) {
                    sizeText = (bytes / 1024L).toString() + ""
                } else if (bytes < 1073741824L) {
                    sizeText = String.format("", bytes / 1.048576E06)
                } else {
                    sizeText = String.format("", bytes / 1.073741824E09)
                }
                if (sizeText == null) {
                    sizeText = ""
                }
            } else {
                sizeText = ""
            }
        }
        val clickable = androidx.compose.foundation.a_2.d(
            androidx.compose.foundation.layout.c_2.a, false, null,
            z0.h_2(0), onClick, 3
        )
        composer.R(-1746271574)
        // The semantics lambda is rebuilt only when title, size label or onClick changes; (dirty
        // and 0x380) == 256 reads as onClick flagged changed.
        val invalid = composer.f(title) or composer.f(sizeText) or ((dirty and 0x380) == 256)
        var semantics = composer.H()
        if (invalid || semantics == H.l_2.a) {
            semantics = SettingsActionHandler(title, sizeText, onClick, 2)
            composer.a0(semantics)
        }
        val semanticsBlock = semantics as Function1<Any?, Any?>
        composer.p(false)
        k1_2.c(
            z0.m_2.a(clickable, semanticsBlock), null, null, null,
            P.f_2.b(-1833921126, SettingsScreenContent(title, sizeText, voice, 0), composer), composer, 196608
        )
    }
    val scope = composer.s()
    if (scope != null) {
        scope.d = VoiceDialogRestart(voice, voicePackage, onClick, changed, 1)
    }
}

/**
 * Shows one voice with its packages and reacts to the first package whose progress is queued,
 * downloading or importing: cancel while queued or downloading, no click while importing, and
 * selection when none is active.
 */
fun VoicePackageItem(
    voice: VoiceCatalogVoice,
    downloadProgress: Map<*, *>,
    modifier: T.p_2,
    onSelectPackage: G1.a_2<*>,
    onCancelDownload: Function1<Any?, Any?>,
    composer: H.p_2,
    changed: Int
) {
    composer.S(542793047)
    val dirty = changed or (if (composer.h(voice)) 4 else 2) or (if (composer.f(modifier)) 256 else 128) or
        (if (composer.h(onSelectPackage)) 2048 else 1024) or (if (composer.h(onCancelDownload)) 16384 else 8192)
    // The body runs unless every compared parameter reads as unchanged and the composer allows
    // skipping.
    if ((dirty and 0x2493) != 9362 || !composer.y()) {
        val title = voice.name + "" + voice.qualityLabel
        val packages = m_2.z0(voice.packages)
        composer.R(5004770)
        // The mapper that pairs each package with its progress is cached and rebuilt only when the
        // downloadProgress map changes.
        val progressChanged = composer.h(downloadProgress)
        var toProgressPair = composer.H()
        val empty = H.l_2.a
        if (progressChanged || toProgressPair == empty) {
            toProgressPair = FunctionAdapter(5, downloadProgress)
            composer.a0(toProgressPair)
        }
        val pairMapper = toProgressPair as Function1<Any?, Any?>
        composer.p(false)
        val pairs = N1.g_2.d0(packages, pairMapper)
        val iterator = N1.c_2(pairs)
        val downloading = DownloadState.DOWNLOADING
        val queued = DownloadState.QUEUED
        var active: Any?
        // First package that is queued, downloading or importing.
        do {
            // Stops at the first pair in package order whose state is queued, downloading or
            // importing; active is null when none is.
            val hasNext = iterator.hasNext()
            if (!hasNext) {
                active = null
                break
            }
            active = iterator.next()
            val state = ((active as t1.f_2<*, *>).e as DownloadProgress).state
        } while (state != queued && state != downloading && state != DownloadState.IMPORTING)
        val activePair = active as t1.f_2<*, *>?
        val activeProgress = activePair?.e as DownloadProgress?
        val activeState = activeProgress?.state
        // Importing counts as active but not in progress, so it gets neither cancel nor select.
        val inProgress = activeState == queued || activeState == downloading
        val onClick: G1.a_2<*>?
        if (activePair != null && inProgress) {
            // Each branch opens its own group key and closes every group it opens, so remembered
            // slots never mix between branches.
            composer.R(-203189399)
            composer.R(-1633490746)
            val cancelChanged = (dirty and 0xe000) == 16384
            val invalid = composer.f(activePair) or cancelChanged
            var cancel = composer.H()
            if (invalid || cancel == empty) {
                cancel = O1.h_2(onCancelDownload, 5, activePair)
                composer.a0(cancel)
            }
            onClick = cancel as G1.a_2<*>
            composer.p(false)
            composer.p(false)
        } else if (activePair != null) {
            // An active import leaves the item without a click handler.
            composer.R(-203091130)
            composer.p(false)
            onClick = null
        } else {
            // The select handler is cached and rebuilt only when onSelectPackage is flagged
            // changed (bits 0x1c00 equal to 2048).
            composer.R(-203069026)
            composer.R(5004770)
            val selectChanged = (dirty and 0x1c00) == 2048
            var select = composer.H()
            if (selectChanged || select == empty) {
                select = ActionRunner(onSelectPackage, 2)
                composer.a0(select)
            }
            onClick = select as G1.a_2<*>
            composer.p(false)
            composer.p(false)
        }
        val base = T.m_2.a
        // The clickable modifier is added only when there is a handler, so an importing item has
        // no click target.
        val itemModifier = modifier.f(
            if (onClick != null) androidx.compose.foundation.a_2.d(base, false, null, z0.h_2(0), onClick, 3) else base
        )
        composer.R(-1224400529)
        // Semantics are rebuilt whenever title, active pair, progress flag or handler changes.
        val semanticsChanged = composer.f(title) or composer.f(activePair) or composer.g(inProgress) or composer.f(onClick)
        var semantics = composer.H()
        if (semanticsChanged || semantics == empty) {
            semantics = VoiceItemSemantics(title, activePair, inProgress, onClick)
            composer.a0(semantics)
        }
        val semanticsBlock = semantics as Function1<Any?, Any?>
        composer.p(false)
        k1_2.c(
            z0.m_2.a(itemModifier, semanticsBlock), null, null, null,
            P.f_2.b(853843273, DownloadProgressCard(activePair, title, inProgress), composer), composer, 196608
        )
    } else {
        composer.M()
    }
    val scope = composer.s()
    if (scope != null) {
        scope.d = PackageItemRestart(voice, downloadProgress, modifier, onSelectPackage, onCancelDownload, changed, 2)
    }
}

/**
 * Lays out a lazy row through g1.a_2.e, filling in state, padding, alignment, fling behaviour and
 * scroll flag when defaults are being computed.
 */
fun LazyRowList(
    modifier: T.p_2,
    state: s.u_2,
    contentPadding: app.ui.layout.H_2,
    arrangement: r.i_2,
    alignment: T.f_2,
    flingBehavior: p.m_2,
    userScrollEnabled: Boolean,
    content: Function1<Any?, Any?>,
    composer: H.p_2,
    changed: Int
) {
    composer.S(-740714857)
    val dirty = (if ((changed and 6) == 0) changed or (if (composer.f(modifier)) 4 else 2) else changed) or 0xcb0d90 or
        (if (composer.h(content)) 67108864 else 33554432)
    val actualState: s.u_2
    val actualPadding: app.ui.layout.H_2
    val actualAlignment: T.f_2
    val actualFling: p.m_2
    var scrollEnabled = userScrollEnabled
    // Skips only when the masked bits read as all unchanged and the composer allows skipping; the
    // given values are then reused unchanged.
    if ((0x2492493 and dirty) == 38347922 && composer.y()) {
        composer.M()
        actualState = state
        actualPadding = contentPadding
        actualAlignment = alignment
        actualFling = flingBehavior
    } else {
        composer.O()
        val flags: Int
        // With bit 1 of changed set while the composer is not computing defaults, the given
        // arguments are kept as they are.
        if ((changed and 1) != 0 && !composer.x()) {
            composer.M()
            flags = dirty and 0x380070.inv()
            actualState = state
            actualPadding = contentPadding
            actualAlignment = alignment
            actualFling = flingBehavior
        } else {
            // In this branch the passed state, padding, alignment, fling and scroll flag are all
            // replaced by defaults.
            val empty = H.l_2.a
            val defaultSpacing = s.x_2.a_3
            val noInputs = arrayOfNulls<Any>(0)
            val saver = s.u_2.w
            val invalid = composer.d(0) or composer.d(0)
            var stateFactory = composer.H()
            if (invalid || stateFactory == empty) {
                stateFactory = s.w_2(0)
                composer.a0(stateFactory)
            }
            // The state is remembered through saver s.u_2.w with no keys, so it survives
            // recomposition and saved instance state.
            actualState = a.a_2.O(noInputs, saver, stateFactory as G1.a_2<*>, composer, 0, 4) as s.u_2
            val zero = 0f
            actualPadding = app.ui.layout.H_2(zero, zero, zero, zero)
            actualAlignment = T.b_2.p
            val defaultFlingValue = l.h_2.a
            // The decay spec depends on density and is rebuilt when it changes, which in turn
            // rebuilds the fling behaviour.
            val density = composer.k(k0_2.f) as N0.b_2
            val densityChanged = composer.c(density.a())
            var decay = composer.H()
            if (densityChanged || decay == empty) {
                val spline = X_2(density)
                decay = m.y_2(spline)
                composer.a0(decay)
            }
            val decaySpec = decay as m.y_2
            val decayChanged = composer.f(decaySpec)
            var fling = composer.H()
            if (decayChanged || fling == empty) {
                fling = p.m_2(decaySpec)
                composer.a0(fling)
            }
            actualFling = fling as p.m_2
            flags = dirty and 0x380070.inv()
            scrollEnabled = true
        }
        // Closes the defaults block opened by composer.O() before the row is laid out.
        composer.q()
        g1.a_2.e(
            modifier, actualState, actualPadding, actualFling, scrollEnabled, actualAlignment, arrangement, content,
            composer, 0x36186d80 or (flags and 0xe), (flags shr 18) and 0x380
        )
    }
    // The restart object captures the resolved values, not the original arguments.
    val scope = composer.s()
    if (scope != null) {
        scope.d = s.b_2(modifier, actualState, actualPadding, arrangement, actualAlignment, actualFling, scrollEnabled, content, changed)
    }
}

/**
 * Wraps content so that it sees a remembered holder, built from the current registry, under the
 * same composition local the registry came from.
 */
fun SaveableStateProvider(content: P.a_2, composer: H.p_2, changed: Int) {
    composer.S(674185128)
    if ((changed and 3) == 2 && composer.y()) {
        composer.M()
    } else {
        val inputs = arrayOfNulls<Any>(1)
        val registryLocal = Q.l_2.a
        // The registry is both the key of the remembered holder and the input to its restore
        // function.
        val registry = composer.k(registryLocal) as Q.j_2
        inputs[0] = registry
        val save = t.G_2.e
        val restore = F_2(registry, 1)
        val defaultSaver = Q.n_2.a
        val saver = z.t_2(save, 5, restore)
        val registryChanged = composer.h(registry)
        var holderFactory = composer.H()
        // The holder factory is rebuilt whenever the registry instance changes.
        if (registryChanged || holderFactory == H.l_2.a) {
            holderFactory = a0_2(1, registry)
            composer.a0(holderFactory)
        }
        val holder = a.a_2.O(inputs, saver, holderFactory as G1.a_2<*>, composer, 0, 4) as scroll.H_2
        // Content runs inside E.D_2 with the holder, while the local now supplies the holder to
        // everything below.
        H.d_2.a(registryLocal.a(holder), P.f_2.b(1863926504, E.D_2(holder, 12, content), composer), composer, 56)
    }
    val scope = composer.s()
    if (scope != null) {
        scope.d = E.b_2(content, changed, 6)
    }
}

/**
 * Feeds one pointer change into separate x and y sample buffers; tracker.c keeps the time of the
 * last change seen.
 */
fun addPointerInputChange(tracker: n0.c_2, change: m0.s_2) {
    val pressed = m0.q_2.a(change)
    val yTracker = tracker.b
    val xTracker = tracker.a
    // A fresh press clears both buffers, their counts and the last time, so samples never carry
    // over between gestures.
    if (pressed) {
        val xSamples = xTracker.b
        l_2.U(xSamples, 0, xSamples.size)
        xTracker.c = 0
        val ySamples = yTracker.b
        l_2.U(ySamples, 0, ySamples.size)
        yTracker.c = 0
        tracker.c = 0L
    }
    val released = m0.q_2.c(change)
    val uptime = change.b
    // While the pointer is down, the historical samples are added in order, then the current
    // position at the change's own time.
    if (!released) {
        val history: List<*> = change.k ?: u_2.d
        val size = history.size
        for (index in 0 until size) {
            val sample = history[index] as m0.d_2
            val time = sample.a
            val position = sample.c
            xTracker.a(time, Z.c_2.d(position))
            yTracker.a(time, Z.c_2.e(position))
        }
        val position = change.l
        xTracker.a(uptime, Z.c_2.d(position))
        yTracker.a(uptime, Z.c_2.e(position))
    }
    // A release after more than 40 ms without movement starts from a clean state.
    if (m0.q_2.c(change) && uptime - tracker.c > 40L) {
        val xSamples = xTracker.b
        l_2.U(xSamples, 0, xSamples.size)
        xTracker.c = 0
        val ySamples = yTracker.b
        l_2.U(ySamples, 0, ySamples.size)
        yTracker.c = 0
        tracker.c = 0L
    }
    // Set on every call, so the next call measures the gap from this change. A release at 1050
    // after the last change at 1000 is 50 ms, over 40, so both buffers are cleared.
    tracker.c = uptime
}

/**
 * Results traced case by case: start 10, end 20 gives value 15 → 5 and value 3 → 3; with reversed
 * true, value 4 → 4, 12 → 2, 10 → 0.
 */
fun computeOffset(value: Int, start: Int, end: Int, reversed: Boolean): Int {
    // For an empty or inverted range the result is 0 when reversed and end − start (zero or
    // negative) otherwise, whatever the value.
    if (start >= end) {
        if (reversed) {
            return 0
        }
        return end - start
    }
    if (if (!reversed) start <= value else end - start > value) {
        if (!reversed) {
            return value - start
        }
    } else {
        if (if (reversed) start > value else end - start <= value) {
            if (!reversed) {
                return 0
            }
            return end - start
        }
        if (reversed) {
            return value - start
        }
    }
    return value
}

/**
 * Bounds are checked first, so from −1 to 2 raises IndexOutOfBoundsException even when also
 * inverted; only in-bounds ranges with fromIndex above toIndex raise IllegalArgumentException.
 */
fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
    if (fromIndex < 0 || toIndex > size) {
        throw IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size)
    }
    if (fromIndex > toIndex) {
        throw IllegalArgumentException(I_2.a(fromIndex, toIndex, "fromIndex: ", " > toIndex: "))
    }
}

/**
 * Vertical orientation checks the maximum height and any other orientation the maximum width;
 * Int.MAX_VALUE there is treated as unbounded and raises IllegalStateException.
 */
fun checkScrollableContainerConstraints(constraints: Long, orientation: p.V_2) {
    if (orientation == p.V_2.Vertical) {
        if (N0.a_2.g(constraints) == Int.MAX_VALUE) {
            throw IllegalStateException("Vertically scrollable component was measured with an infinity maximum height constraints, which is disallowed. One of the common reasons is nesting layouts like LazyColumn and Column(Modifier.verticalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyColumn scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
        }
    } else if (N0.a_2.h(constraints) == Int.MAX_VALUE) {
        throw IllegalStateException("Horizontally scrollable component was measured with an infinity maximum width constraints, which is disallowed. One of the common reasons is nesting layouts like LazyRow and Row(Modifier.horizontalScroll()). If you want to add a header before the list of items please add a header as a separate item() before the main items() inside the LazyRow scope. There are could be other reasons for this to happen: your ComposeView was added into a LinearLayout with some weight, you applied Modifier.wrapContentSize(unbounded = true) or wrote a custom layout. Please try to remove the source of infinite constraints in the hierarchy above the scrolling container.")
    }
}

/**
 * Returns a remembered state starting at false and updated by an effect that watches the
 * interaction source.
 */
fun collectInteractionState(interactionSource: q.j_2, composer: H.p_2, changed: Int): MutableState<Any?> {
    var remembered = composer.H()
    val empty = H.l_2.a
    // The state is created once per composition slot and is not reset when the source changes.
    if (remembered == empty) {
        remembered = H.d_2.J(false, V_2.i)
        composer.a0(remembered)
    }
    val state = remembered as MutableState<Any?>
    // The effect is rebuilt when the source is flagged changed (bits equal to 4), or when its flag
    // is undecided and the composer reports it differs.
    val sourceChanged = ((changed and 0xe) xor 6) > 4 && composer.f(interactionSource) || (changed and 6) == 4
    var effect = composer.H()
    if (sourceChanged || effect == empty) {
        effect = q.f_2(interactionSource, state, null)
        composer.a0(effect)
    }
    H.d_2.e(effect as G1.e_2<Any?, Any?, Any?>, composer, interactionSource)
    return state
}

/**
 * At least one selector is required; the array itself is passed to w1.a_2.
 */
fun comparatorOf(vararg selectors: Function1<Any?, Any?>): w1.a_2 {
    if (selectors.size <= 0) {
        throw IllegalArgumentException("Failed requirement.")
    }
    return w1.a_2(selectors)
}

/**
 * Identical references, both null included, compare equal; null sorts before any value, and
 * different value types throw ClassCastException.
 */
fun compareNullsFirst(first: Comparable<*>?, second: Comparable<*>?): Int {
    if (first === second) {
        return 0
    }
    if (first == null) {
        return -1
    }
    if (second == null) {
        return 1
    }
    @Suppress("UNCHECKED_CAST")
    return (first as Comparable<Any>).compareTo(second)
}

/**
 * All four edges are inclusive: a rect from 0,0 to 10,10 contains the point 10,10.
 */
fun rectContains(rect: Z.d_2, x: Float, y: Float): Boolean {
    val left = rect.a_3
    return x <= rect.c && left <= x && y <= rect.d && rect.b <= y
}

/**
 * Looks up content providers for the emoji font action, keeps the first that belongs to a system
 * app (flag bit 1), and builds a font request from its authority, package and signing
 * certificates. Returns null when no such provider exists or its package cannot be found.
 */
fun createEmojiFontConfig(context: Context): h1.r_2? {
    // The helper class used to read signatures depends on whether the platform is API 28 or later.
    val helper: G0.a_2 = if (Build.VERSION.SDK_INT >= 28) h1.c_2(13, false) else G0.a_2(13, false)
    val packageManager = context.getPackageManager()
    k0.c_2.q(packageManager, "Package manager required to locate emoji font provider")
    val intent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
    val iterator = packageManager.queryIntentContentProviders(intent, 0).iterator()
    var provider: ProviderInfo?
    // First provider that belongs to a system app.
    while (true) {
        val hasNext = iterator.hasNext()
        if (!hasNext) {
            provider = null
            break
        }
        provider = iterator.next().providerInfo
        if (provider == null) {
            continue
        }
        val applicationInfo = provider.applicationInfo
        // Providers without applicationInfo, or from non-system apps, are passed over; if none
        // qualifies the loop ends with null.
        if (applicationInfo != null && (applicationInfo.flags and 1) == 1) {
            break
        }
    }
    val request: a1.b_2?
    if (provider != null) {
        request = try {
            val authority = provider.authority
            val packageName = provider.packageName
            // All signatures go into one certificate set inside a single-element list.
            val signatures: Array<Signature> = helper.y(packageManager, packageName)
            val certificates = ArrayList<ByteArray>()
            val length = signatures.size
            for (index in 0 until length) {
                certificates.add(signatures[index].toByteArray())
            }
            val certificateSets = Collections.singletonList(certificates)
            a1.b_2(authority, packageName, "emojicompat-emoji-font", certificateSets)
        } catch (e: PackageManager.NameNotFoundException) {
            // A failed lookup is logged with Log.wtf and leads to a null result rather than an
            // exception.
            Log.wtf("emoji2.text.DefaultEmojiConfig", e)
            null
        }
    } else {
        request = null
    }
    return if (request != null) h1.r_2(h1.q_2(context, request)) else null
}

/**
 * Wraps the exception in the t1.h_2 form that throwOnFailure detects and rethrows.
 */
fun createFailure(exception: Throwable): t1.h_2 {
    return t1.h_2(exception)
}

/**
 * Deletes children before their directory, so each directory is empty by the time it is removed.
 */
@Throws(IOException::class)
fun deleteRecursively(path: Path) {
    // Symbolic links are not followed: a link to a directory is removed as a link and its target's
    // contents stay.
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
        Files.newDirectoryStream(path).use { stream ->
            val names = VocalizerApp.names
            val iterator = stream.iterator()
            while (iterator.hasNext()) {
                deleteRecursively(iterator.next())
            }
        }
    }
    // deleteIfExists means a path that is already gone causes no error.
    Files.deleteIfExists(path)
}

/**
 * Sums over the length of first, so second must be at least as long; the sum is accumulated in
 * Float.
 */
fun dot(first: FloatArray, second: FloatArray): Float {
    val length = first.size
    var sum = 0.0f
    for (index in 0 until length) {
        sum += first[index] * second[index]
    }
    return sum
}

/**
 * Returns index when key is null, the provider is empty, or the key already sits at index;
 * otherwise the key's current position, falling back to index when it is not found.
 */
fun findIndexByKey(index: Int, key: Any?, itemProvider: s.i_2): Int {
    // An index past the end always forces a lookup by key.
    if (key != null && itemProvider.c() != 0 && (index >= itemProvider.c() || key != itemProvider.d(index))) {
        val found = itemProvider.d.b(key)
        if (found != -1) {
            return found
        }
    }
    return index
}

/** True when any channel of the 16-bit frame at [offset] is not zero. */
fun hasNonSilentFrame(offset: Int, pcm: ByteArray, channels: Int): Boolean {
    // Needs offset + channels × 2 bytes to be available; bytes past the end throw.
    for (channel in 0 until channels) {
        val position = channel * 2 + offset
        val low = pcm[position].toInt() and 0xff
        // Rebuilds the signed little-endian sample from low and high byte; any non-zero value
        // counts, however small.
        if (Math.abs(((pcm[position + 1].toInt() shl 8) or low).toShort().toInt()) > 0) {
            return true
        }
    }
    return false
}

/**
 * Mono gives 2 and stereo 4; any other count gives -1, which the scanners treat as unsupported.
 */
fun bytesPerFrame(channels: Int): Int {
    if (channels != 1 && channels != 2) {
        return -1
    }
    return channels * 2
}

fun vocalizerApp(): VocalizerApp {
    return VocalizerApp.instance
}

/**
 * Returns null when the key is absent from config.d.
 */
fun getOrNull(config: z0.k_2, key: z0.u_2): Any? {
    return config.d.get(key)
}

/**
 * A key mapped to null returns null, and only an absent key throws; containsKey is checked only
 * when the value is null, saving a second lookup on the common path.
 */
fun getOrThrow(map: HashMap<Any?, Any?>, key: Any?): Any? {
    val value = map.get(key)
    if (value == null && !map.containsKey(key)) {
        throw NoSuchElementException("Key " + key + " is missing in the map.")
    }
    return value
}

/**
 * True for VirtualMachineError (OutOfMemoryError and StackOverflowError among them), ThreadDeath,
 * InterruptedException and LinkageError; other throwables, such as AssertionError, give false.
 */
fun isFatal(throwable: Throwable): Boolean {
    return throwable is VirtualMachineError || throwable is ThreadDeath || throwable is InterruptedException ||
        throwable is LinkageError
}

/**
 * Returns the byte offset of the first frame holding a non-zero sample.
 */
fun findFirstNonSilentOffset(pcm: ByteArray, channels: Int): Int {
    val frameSize = bytesPerFrame(channels)
    if (frameSize > 0 && pcm.size != 0) {
        val usable = pcm.size - pcm.size % frameSize
        var offset = 0
        while (offset < usable) {
            if (hasNonSilentFrame(offset, pcm, channels)) {
                return offset
            }
            offset += frameSize
        }
    }
    // 0 is returned for a non-silent first frame and also for silent, empty or unsupported input,
    // so callers cannot tell these apart.
    return 0
}

/** Hash map capacity that holds [expectedSize] entries without resizing. */
fun mapCapacity(expectedSize: Int): Int {
    // Negative sizes are returned unchanged, so the HashMap constructor receives them as they are.
    if (expectedSize < 0) {
        return expectedSize
    }
    // Sizes 0 to 2 simply add one.
    if (expectedSize < 3) {
        return expectedSize + 1
    }
    if (expectedSize < 1073741824) {
        // Divides by the default load factor: 3 → 5, 12 → 17; from 2³⁰ upward the result is
        // Int.MAX_VALUE.
        return (expectedSize / 0.75f + 1.0f).toInt()
    }
    return Int.MAX_VALUE
}
