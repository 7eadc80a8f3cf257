/*
 * Holds an int and an untyped payload whose meaning depends on which methods an instance uses: a
 * ScatterTable filled by hash, a LongArray holding size distinct values, a string read with size
 * as the cursor, or a color resource result. Every method casts data to the type it expects, so
 * each instance must stay with one of these uses. The string reader is a recursive-descent JSON
 * parser: readValue dispatches on the next non-whitespace character and recurses for objects and
 * arrays. Its errors are IOExceptions that carry the cursor position. createFromXml inflates a
 * selector or gradient resource into a new instance.
 */
package app.parse

import android.content.res.Resources
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.Xml
import app.color.ColorStateLists
import app.color.ColorStop
import app.color.ColorStops
import app.color.GradientStyleables
import app.regex.NumberValidator
import app.regex.StringUtils
import app.scatter.ScatterDefaults
import app.scatter.ScatterTable
import app.stream.StreamCallbacks
import app.stream.ValueKey
import app.text.isJsonWhitespace
import java.io.IOException
import java.io.Serializable
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class ParseState {
    /**
     * Count of stored longs, read cursor into the string, or the selector's default color,
     * depending on the use.
     */
    @JvmField
    var size: Int = 0
    /**
     * ScatterTable, LongArray, String or Shader, depending on which methods and constructor are
     * used.
     */
    @JvmField
    var data: Any? = null

    constructor() {
        // Sets size to 300, which addEntry never reads; the ScatterTable is the state addEntry
        // works on.
        size = 300
        ScatterDefaults.DEFAULT
        data = ScatterTable()
    }

    constructor(size: Int, data: Array<ColorStop>) {
        this.size = size
        this.data = data
    }

    constructor(size: Int, data: Any?) {
        this.size = size
        this.data = data
    }

    // Leaves both fields at their defaults.
    constructor(unused: Int)

    /**
     * Wraps value in a ValueKey with the default stream callbacks and stores it in the
     * ScatterTable under hash. It returns that same entry, so the caller holds the stored object.
     */
    fun addEntry(value: Float?, hash: Int): ValueKey {
        val entry = ValueKey(value, StreamCallbacks.DEFAULT)
        (data as ScatterTable).put(hash, entry)
        return entry
    }

    /**
     * Appends only when value is not already among the first size slots, so those slots stay free
     * of duplicates. On growth the capacity doubles, or becomes size+1 when doubling is not
     * enough: an empty array with size 0 grows to length 1, and a full array of length 4 grows to
     * 8.
     */
    fun add(value: Long) {
        if (!contains(value)) {
            val start = size
            var values = data as LongArray
            if (start >= values.size) {
                values = values.copyOf(maxOf(values.size * 2, start + 1))
                data = values
            }
            (data as LongArray)[start] = value
            // Extends the count to cover the slot just written.
            if (start >= size) {
                size = start + 1
            }
        }
    }

    /**
     * Scans only the first size slots, so leftovers beyond size from earlier removals are never
     * matched.
     */
    fun contains(value: Long): Boolean {
        var index = 0
        while (index < size) {
            if ((data as LongArray)[index] == value) {
                return true
            }
            index++
        }
        return false
    }

    /**
     * Keeps order by shifting every later element left by one. The last old slot keeps a stale
     * copy, which drops outside the shrunk size. An index at or past size changes nothing.
     */
    fun removeAt(index: Int) {
        if (index < size) {
            var cursor = index
            while (cursor < size - 1) {
                (data as LongArray)[cursor] = (data as LongArray)[cursor + 1]
                cursor++
            }
            size--
        }
    }

    @Throws(IOException::class)
    fun expect(expected: Char) {
        if (!consume(expected)) {
            throw fail("expected '$expected'")
        }
    }

    /**
     * The message ends with the cursor, e.g. fail("expected ':'") at cursor 12 gives "expected ':'
     * at 12".
     */
    fun fail(message: String): IOException =
        IOException("$message at $size")

    /**
     * Stops at the end of the string, so the cursor never passes data.length.
     */
    fun skipWhitespace() {
        while (size < (data as String).length && isJsonWhitespace((data as String)[size])) {
            size++
        }
    }

    /**
     * Advances the cursor only on a match, which lets callers test for optional punctuation such
     * as a closing bracket.
     */
    fun consume(expected: Char): Boolean {
        val data = data as String
        if (size < data.length && data[size] == expected) {
            size++
            return true
        }
        return false
    }

    /**
     * Requires the cursor on an opening quote. It returns the decoded content and leaves the
     * cursor just after the closing quote.
     */
    @Throws(IOException::class)
    fun readString(): String {
        expect('"')
        val builder = StringBuilder()
        while (true) {
            val string = data as String
            if (size >= string.length) {
                throw fail("unterminated string")
            }
            // The post-increment moves the cursor past ch before it is examined, so a returned
            // string leaves the cursor after the quote.
            val ch = string[size++]
            when {
                ch == '"' -> return builder.toString()
                ch != '\\' -> builder.append(ch)
                else -> {
                    // A backslash as the last character cannot start an escape.
                    if (size >= string.length) {
                        throw fail("bad escape")
                    }
                    when (val escaped = string[size++]) {
                        '"', '\\', '/' -> builder.append(escaped)
                        'b' -> builder.append('\b')
                        'f' -> builder.append('\u000C')
                        'n' -> builder.append('\n')
                        'r' -> builder.append('\r')
                        't' -> builder.append('\t')
                        'u' -> {
                            if (size + 4 > string.length) {
                                throw fail("bad unicode escape")
                            }
                            val code = StringUtils.parseIntOrNull(16, string.substring(size, size + 4))
                                ?: throw fail("bad unicode escape")
                            builder.append(code.toChar())
                            // The cursor moves past the four escape characters only after they
                            // have been appended.
                            size += 4
                        }
                        else -> throw fail("unknown escape")
                    }
                }
            }
        }
    }

    /**
     * Reads one value starting at the cursor, after leading whitespace. Whitespace or other text
     * after a top-level value is neither consumed nor checked, so callers must check for trailing
     * input themselves.
     */
    @Throws(IOException::class)
    fun readValue(): Serializable? {
        skipWhitespace()
        val data = data as String
        if (size >= data.length) {
            throw fail("unexpected end")
        }
        return when (data[size]) {
            '"' -> readString()
            '{' -> {
                expect('{')
                val result = linkedMapOf<String, Any?>()
                skipWhitespace()
                // An immediate '}' returns the empty map.
                if (!consume('}')) {
                    while (true) {
                        skipWhitespace()
                        // Object keys must be quoted strings; a bare word or end of input fails
                        // here.
                        if (size >= ((this.data as String).length) || (this.data as String)[size] != '"') {
                            throw fail("object key expected")
                        }
                        val key = readString()
                        skipWhitespace()
                        expect(':')
                        // A repeated key replaces the earlier value, and the LinkedHashMap keeps
                        // the key at its first insertion position.
                        result[key] = readValue()
                        skipWhitespace()
                        // Each member must be followed by '}' or ',' (whitespace allowed), so a
                        // trailing comma leads to a failed key check on the next pass.
                        if (consume('}')) {
                            return result
                        } else {
                            expect(',')
                        }
                    }
                }
                result
            }
            '[' -> {
                expect('[')
                val list = ArrayList<Any?>()
                skipWhitespace()
                // An immediate ']' returns the empty list.
                if (!consume(']')) {
                    while (true) {
                        list.add(readValue())
                        skipWhitespace()
                        if (consume(']')) {
                            break
                        }
                        expect(',')
                    }
                }
                list
            }
            else -> {
                val text = this.data as String
                // Literals are matched by prefix only: for "trueX" this returns true and leaves
                // the cursor on X.
                if (text.startsWith("true", size)) {
                    size += 4
                    true
                } else if (text.startsWith("false", size)) {
                    size += 5
                    false
                } else if (text.startsWith("null", size)) {
                    size += 4
                    null
                } else {
                    val start = size
                    // Greedily collects characters that can appear in a number. For "12,3" it
                    // stops at the comma and reads "12".
                    while (size < text.length && text[size] in "-+0123456789.eE") {
                        size++
                    }
                    if (start == size) {
                        throw fail("value expected")
                    }
                    val number = text.substring(start, size)
                    (if (number.any { it == '.' || it == 'e' || it == 'E' }) {
                        try {
                            if (NumberValidator.isValidDecimal(number)) number.toDouble() else null
                        } catch (e: NumberFormatException) {
                            null
                        }
                    } else {
                        StringUtils.parseNumber(number)
                    }) ?: throw fail("bad number")
                }
            }
        }
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class, XmlPullParserException::class)
        fun createFromXml(resources: Resources, id: Int, theme: Resources.Theme?): ParseState {
            val parser = resources.getXml(id)
            val attributes = Xml.asAttributeSet(parser)
            var type: Int
            // Skips prolog events up to the first start tag; a document without one throws.
            do {
                type = parser.next()
            } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT)
            if (type != XmlPullParser.START_TAG) {
                throw XmlPullParserException("No start tag found")
            }

            return when (parser.name) {
                "selector" -> ParseState(
                    ColorStateLists.inflate(resources, parser, attributes, theme).defaultColor,
                    null,
                )
                "gradient" -> {
                    if (parser.name != "gradient") {
                        throw XmlPullParserException(
                            "${parser.positionDescription}: invalid gradient color tag ${parser.name}",
                        )
                    }

                    // With a theme, obtainStyledAttributes also resolves theme attribute
                    // references; without one, only the plain resource values are read.
                    val typedArray = if (theme == null) {
                        resources.obtainAttributes(attributes, GradientStyleables.GRADIENT)
                    } else {
                        theme.obtainStyledAttributes(attributes, GradientStyleables.GRADIENT, 0, 0)
                    }

                    // Each gradient attribute is read from the typed array only when the raw tag
                    // carries it in the android namespace; otherwise it defaults to zero.
                    val startX = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "startX",
                        ) != null
                    ) {
                        typedArray.getFloat(8, 0f)
                    } else {
                        0f
                    }

                    val startY = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "startY",
                        ) != null
                    ) {
                        typedArray.getFloat(9, 0f)
                    } else {
                        0f
                    }

                    val endX = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "endX",
                        ) != null
                    ) {
                        typedArray.getFloat(10, 0f)
                    } else {
                        0f
                    }

                    val endY = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "endY",
                        ) != null
                    ) {
                        typedArray.getFloat(11, 0f)
                    } else {
                        0f
                    }

                    val centerX = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "centerX",
                        ) != null
                    ) {
                        typedArray.getFloat(3, 0f)
                    } else {
                        0f
                    }

                    val centerY = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "centerY",
                        ) != null
                    ) {
                        typedArray.getFloat(4, 0f)
                    } else {
                        0f
                    }

                    val gradientType = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "type",
                        ) != null
                    ) {
                        typedArray.getInt(2, 0)
                    } else {
                        0
                    }

                    val startColor = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "startColor",
                        ) != null
                    ) {
                        typedArray.getColor(0, 0)
                    } else {
                        0
                    }

                    // Tracks whether centerColor is present, because its value alone cannot show
                    // this: a center color of 0 must still produce a three-color gradient.
                    val useCenterColor = parser.getAttributeValue(
                        "http://schemas.android.com/apk/res/android",
                        "centerColor",
                    ) != null

                    val centerColor = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "centerColor",
                        ) != null
                    ) {
                        typedArray.getColor(7, 0)
                    } else {
                        0
                    }

                    val endColor = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "endColor",
                        ) != null
                    ) {
                        typedArray.getColor(1, 0)
                    } else {
                        0
                    }

                    val tileMode = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "tileMode",
                        ) != null
                    ) {
                        typedArray.getInt(6, 0)
                    } else {
                        0
                    }

                    val gradientRadius = if (parser.getAttributeValue(
                            "http://schemas.android.com/apk/res/android",
                            "gradientRadius",
                        ) != null
                    ) {
                        typedArray.getFloat(5, 0f)
                    } else {
                        0f
                    }

                    // The gradient typed array is released before the loop, which obtains a
                    // separate typed array for each item.
                    typedArray.recycle()

                    // Depth of the gradient's direct children. For a gradient at depth 1 this is
                    // 2, so items at depth 2 are read, and the gradient's end tag at depth 1 ends
                    // the loop.
                    val stops = parser.depth + 1
                    val list = ArrayList<Int>(20)
                    val list2 = ArrayList<Float>(20)

                    while (true) {
                        val eventType = parser.next()
                        if (eventType == XmlPullParser.END_DOCUMENT) {
                            break
                        }
                        val depth = parser.depth
                        if (depth < stops && eventType == XmlPullParser.END_TAG) {
                            break
                        }
                        // Only direct <item> children count; deeper tags and other names are
                        // passed over.
                        if (eventType == XmlPullParser.START_TAG && depth <= stops && parser.name == "item") {
                            // attributes was built from this parser, so here it reads the current
                            // <item> tag's attributes.
                            val itemTypedArray = if (theme == null) {
                                resources.obtainAttributes(attributes, GradientStyleables.ITEM)
                            } else {
                                theme.obtainStyledAttributes(attributes, GradientStyleables.ITEM, 0, 0)
                            }

                            val parsedStartColor = itemTypedArray.hasValue(0)
                            val parsedCenterColor = itemTypedArray.hasValue(1)

                            // Both attribute slots must be present: slot 0 is read as a color and
                            // slot 1 as a float offset.
                            if (!parsedStartColor || !parsedCenterColor) {
                                throw XmlPullParserException(
                                    "${parser.positionDescription}: <item> tag requires a 'color' attribute and a 'offset' attribute!",
                                )
                            }
                            val itemStartColor = itemTypedArray.getColor(0, 0)
                            val itemCenterColor = itemTypedArray.getFloat(1, 0f)

                            itemTypedArray.recycle()

                            list.add(itemStartColor)
                            list2.add(itemCenterColor)
                        }
                    }

                    // Any <item> children take priority over the start, center and end attributes;
                    // the three-color form is used only when centerColor was given.
                    val colorStops = when {
                        list.isNotEmpty() -> ColorStops(list, list2)
                        useCenterColor -> ColorStops(startColor, centerColor, endColor)
                        else -> ColorStops(startColor, endColor)
                    }

                    // Type 1 gives a radial shader, type 2 a sweep shader that ignores tileMode,
                    // and any other value, including an absent type, gives a linear shader.
                    val shader = when (gradientType) {
                        1 -> {
                            // A radial gradient with a missing radius reads 0 and is rejected
                            // here.
                            if (gradientRadius <= 0f) {
                                throw XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type")
                            }
                            RadialGradient(
                                centerX,
                                centerY,
                                gradientRadius,
                                colorStops.colors,
                                colorStops.offsets,
                                when (tileMode) {
                                    // Tile mode 1 repeats and 2 mirrors; 0, an absent attribute or
                                    // any other value clamps.
                                    1 -> Shader.TileMode.REPEAT
                                    2 -> Shader.TileMode.MIRROR
                                    else -> Shader.TileMode.CLAMP
                                },
                            )
                        }
                        2 -> {
                            SweepGradient(
                                centerX,
                                centerY,
                                colorStops.colors,
                                colorStops.offsets,
                            )
                        }
                        else -> {
                            LinearGradient(
                                startX,
                                startY,
                                endX,
                                endY,
                                colorStops.colors,
                                colorStops.offsets,
                                when (tileMode) {
                                    1 -> Shader.TileMode.REPEAT
                                    2 -> Shader.TileMode.MIRROR
                                    else -> Shader.TileMode.CLAMP
                                },
                            )
                        }
                    }

                    // The shader goes in data, and size stays 0.
                    ParseState(0, shader)
                }
                else -> {
                    // Only selector and gradient roots are supported.
                    throw XmlPullParserException(
                        "${parser.positionDescription}: unsupported complex color tag ${parser.name}",
                    )
                }
            }
        }
    }
}
