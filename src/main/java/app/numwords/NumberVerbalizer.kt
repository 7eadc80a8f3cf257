/*
 * Turns numbers into words. spell reads whole values in English with scale words, or in Chinese
 * with four-digit groups marked 万 and 亿. spellDecimal and spellDigits build on it, and spellYear
 * reads some years as two pairs. The regexes find number tokens and test the text just before or
 * after them for dates, times, versions, phone contexts, years and units.
 */
package app.numwords

import java.util.regex.Pattern

/**
 * Spells out numbers, digit strings and years in English or Chinese, and holds the
 * patterns used to find and classify number tokens in text.
 */
object NumberVerbalizer {
    /**
     * Matches an optional currency sign and sign, then digit runs joined by . , : / fullwidth stop
     * or hyphen, then an optional ASCII or fullwidth percent.
     */
    val numberPattern = Regex("[\uFFE5\u00A5\$\u20AC\u00A3]?[+\u2212-]?[\\p{Nd}]+(?:[.,:/\uFF0E-][\\p{Nd}]+)*(?:[%\uFF05])?")

    init {
        Pattern.compile("[A-Za-z0-9]{2,32}")
    }

    /**
     * The backreference makes the second separator repeat the first, so mixing - and / does not
     * match.
     */
    val datePattern = Regex("([0-9]{4})([-/])([0-9]{1,2})\\2([0-9]{1,2})")
    val timePattern = Regex("([0-9]{1,2}):([0-9]{2})(?::([0-9]{2}))?")
    /**
     * Takes plain digits or comma groups of three: 1,234.56 matches, but 12,34 as a whole does
     * not.
     */
    val decimalPattern = Regex("(?:[0-9]+|[0-9]{1,3}(?:,[0-9]{3})+)(?:\\.[0-9]+)?")
    val dottedNumberPattern = Regex("[0-9]+(?:\\.[0-9]+)+")
    /**
     * These prefix patterns end with $, so they test the text just before a number.
     */
    val versionPrefixPattern = Regex("(?i)(?:\\bv|版本\\s*|\\bversion\\s*|\\bver\\.?\\s*)$")
    val phonePrefixPattern = Regex("(?i)(?:电话|手机|热线|编号|订单|账号|验证码|序列号|邮编|\\bphone|\\btel|\\bcall|\\bcode|\\bpin|\\bid|\\bserial)\\s*[:：#]?\\s*${'$'}")
    val yearPrefixPattern = Regex("(?i)(?:\\bin|\\bsince|\\byear)\\s+${'$'}")
    /**
     * Anchored at the start, this tests text after a number; the lookahead stops m from matching
     * the start of min.
     */
    val unitPattern = Regex("^\\s*(?:个|人|元|次|台|件|只|名|本|天|小时|分钟|秒|米|千克|公斤|公里|摄氏度|℃|°[CF]|(?:kg|km|cm|mm|mg|ml|GB|MB|Hz|kHz|MHz|GHz|m|g|s|V|W)(?![a-zA-Z]))")
    val classifierPattern = Regex("^\\s*(?:个|人|台|件|只|名|本|天|小时)")
    val mobilePattern = Regex("1[3-9][0-9]{9}")

    val ones = arrayOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
        "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen")
    /**
     * Slots 0 and 1 stay empty because values below 20 come from ones.
     */
    val tens = arrayOf("", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety")
    /**
     * Largest first, so first picks the biggest scale not above the value.
     */
    val scales = listOf(
        Pair(1000000000000000L, "quadrillion"),
        Pair(1000000000000L, "trillion"),
        Pair(1000000000L, "billion"),
        Pair(1000000L, "million"),
        Pair(1000L, "thousand"),
        Pair(100L, "hundred")
    )
    val months = arrayOf("January", "February", "March", "April", "May", "June", "July", "August", "September",
        "October", "November", "December")
    val ordinals = arrayOf("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth",
        "eleventh", "twelfth", "thirteenth", "fourteenth", "fifteenth", "sixteenth", "seventeenth",
        "eighteenth", "nineteenth", "twentieth", "twenty first", "twenty second", "twenty third",
        "twenty fourth", "twenty fifth", "twenty sixth", "twenty seventh", "twenty eighth", "twenty ninth",
        "thirtieth", "thirty first")

    /**
     * Expects a non-negative value. In English, 1234 finds thousand and gives spell(1) + thousand
     * + spell(234), that is one thousand two hundred thirty four.
     */
    fun spell(value: Long, chinese: Boolean): String {
        if (value == 0L) return if (chinese) "零" else "zero"
        if (!chinese) {
            val ones = ones; if (value < 20) return ones[value.toInt()]
            if (value < 100) return tens[(value / 10).toInt()] + (value % 10).let { if (it == 0L) "" else " " + ones[it.toInt()] }
            val scale = scales.first { value >= it.first }
            return spell(value / scale.first, false) + " " + scale.second + (value % scale.first).let { if (it == 0L) "" else " " + spell(it, false) }
        }
        // Chinese: groups of four digits, lowest group first
        val groups = ArrayList<Int>(); var x = value
        // 100050 splits into groups [50, 10].
        while (x > 0) { groups.add((x % 10_000).toInt()); x /= 10_000 }
        val sb = StringBuilder(); var prevZero = false
        for (g in groups.lastIndex downTo 0) {
            val part = groups[g]; if (part == 0) { if (sb.isNotEmpty()) prevZero = true; continue }
            // A skipped zero group, or a group under 1000 after a higher one, marks a gap, so
            // 100050 becomes 十万零五十.
            if (sb.isNotEmpty() && (prevZero || part < 1000)) sb.append('零')
            var zeroPending = false
            // places: thousand, hundred, ten, one
            for (p in 3 downTo 0) {
                val place = intArrayOf(1, 10, 100, 1000)[p]
                val d = (part / place) % 10
                if (d == 0) { if (part % place != 0 && sb.isNotEmpty()) zeroPending = true; continue }
                if (zeroPending) { if (sb.lastOrNull() != '零') sb.append('零'); zeroPending = false }
                // 一 is left out before 十 only at the very start, so 15 gives 十五 but 115 gives
                // 一百一十五.
                if (!(d == 1 && p == 1 && sb.isEmpty())) sb.append("零一二三四五六七八九"[d])
                sb.append(arrayOf("", "十", "百", "千")[p])
            }
            sb.append(arrayOf("", "万", "亿", "万亿")[g])
            prevZero = false
        }
        return sb.toString()
    }

    fun spellDecimal(value: String, chinese: Boolean): String? {
        if (!decimalPattern.matches(value)) return null
        val cleaned = value.replace(",", "")
        val parts = cleaned.split('.')
        // Integer parts longer than 16 characters give null, as does text that decimalPattern
        // rejects.
        if (parts[0].length > 16) return null
        val intPart = parts[0].toLongOrNull() ?: return null
        return spell(intPart, chinese) + if (parts.size == 2) (if (chinese) "点" else " point ") + spellDigits(parts[1], chinese) else ""
    }

    /**
     * Each character indexes the tables by its offset from '0', so only ASCII digits are expected.
     */
    fun spellDigits(value: String, chinese: Boolean): String =
        value.map { c -> if (chinese) "零一二三四五六七八九"[c - '0'] else ones[c - '0'] }.joinToString(if (chinese) "" else " ")

    /**
     * 1984 reads nineteen eighty four, 1900 reads nineteen hundred and 2010 reads twenty ten. 2005
     * is outside both ranges and reads two thousand five.
     */
    fun spellYear(value: Int): String =
        if (value in 1100..1999 || value in 2010..2099) spell((value / 100).toLong(), false) + (value % 100).let { if (it == 0) " hundred" else " " + spell(it.toLong(), false) }
        else spell(value.toLong(), false)
}
