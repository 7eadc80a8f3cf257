// The JSON readers and the emoji name table of VoiceUtilsKt, which the app reads at start; they need
// neither the app nor its screens. All parts make one class, VoiceUtilsKt.
@file:JvmName("VoiceUtilsKt")
@file:JvmMultifileClass

package app.voice

import android.content.res.AssetManager
import android.util.JsonReader
import android.util.JsonToken
import emoji.EmojiI18nTable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import u1.m_2
import u1.o_2
import u1.u_2
import u1.x_2

@Throws(IOException::class)
fun loadEmojiI18nTable(manager: AssetManager): EmojiI18nTable {
    val tableText = manager.open("").use { stream ->
        String(a.a_2.N(stream), StandardCharsets.UTF_8)
    }
    val sources = manager.open("emoji/sources_i18n.json").use { stream -> readJsonObject(stream) }
    var lines: List<*> = O1.l_2.G0(tableText, charArrayOf())
    val lastLine = m_2.N0(lines) as String?
    if (lastLine != null && lastLine.length == 0) {
        lines = lines.subList(0, lines.size - 1)
    }
    if (lines.isEmpty()) {
        throw IOException("Invalid emoji i18n table")
    }
    val header: List<*> = O1.l_2.G0(O1.l_2.F0(lines[0] as String, "\r"), charArrayOf())
    if (header.size < 3 || m_2.F0(header) != "sequence" || m_2.M0(header) != "missing") {
        throw IOException("Invalid emoji i18n header")
    }
    // Columns between "sequence" and "missing" are the locales.
    val localeColumns = header.subList(1, header.size - 1)
    val indexedColumns = N1.k_2(1, N1.i_2(4, localeColumns))
    val capacity = mapCapacity(o_2.s0(indexedColumns))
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
    val rowIndex = HashMap<Any?, Any?>(lines.size - 1, 0.75f)
    val rowCount = lines.size - 1
    val rows = arrayOfNulls<Array<String?>>(rowCount)
    var row = 0
    while (row < rowCount) {
        val next = row + 1
        val cells: List<*> = O1.l_2.G0(O1.l_2.F0(lines[next] as String, "\r"), charArrayOf())
        if (cells.size != columnCount) {
            row += 2
            throw IOException("" + row + "" + cells.size + "" + columnCount)
        }
        rowIndex.put(cells[0], row)
        val cellCount = localeColumns.size
        val values = arrayOfNulls<String>(cellCount)
        var column = 0
        while (column < cellCount) {
            val nextColumn = column + 1
            val cell = cells[nextColumn] as CharSequence
            values[column] = if (cell.length == 0) null else cell as String
            column = nextColumn
        }
        rows[row] = values
        row = next
    }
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
    return EmojiI18nTable(m_2.X0(localeColumns), columnIndex, rowIndex, rows, localesWithoutSpeech, sources, null)
}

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
                map.put(O1.s_2.i0(key, "", ""), value)
            }
        }
        reader.endArray()
    }
    return map
}

@Throws(IOException::class)
fun readJsonObject(stream: InputStream): LinkedHashMap<String, Any> {
    val map: LinkedHashMap<String, Any>
    JsonReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
        map = LinkedHashMap()
        reader.beginObject()
        while (reader.hasNext()) {
            map.put(reader.nextName(), readJsonValue(reader))
        }
        reader.endObject()
    }
    return map
}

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
        JsonToken.NUMBER -> return reader.nextLong()
        JsonToken.BOOLEAN -> return reader.nextBoolean()
        JsonToken.NULL -> {
            reader.nextNull()
            return t1.m_2.a
        }
        else -> throw IOException("Unexpected JSON token " + reader.peek())
    }
}
