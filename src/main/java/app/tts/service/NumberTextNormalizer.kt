/*
 * Turns numbers inside one chunk of text into words for Chinese ("zho") or English ("eng"); text
 * in any other language passes through unchanged. invoke scans the chunk for numberPattern
 * matches. It classifies each match using up to 24 characters of context from the full request
 * text held in input.output, found at offset plus chunkOffset. Each match is spoken as a currency
 * amount, version, date, time, percentage, digit string, year, counted quantity or decimal, and
 * recorded as a Replacement over its chunk range. The chunk is then rebuilt from those records,
 * and a set signal.canceled returns it unchanged.
 */
package app.tts.service

import app.dictionary.RankComparator
import app.numwords.DigitWordMapper
import app.numwords.NumberVerbalizer
import app.numwords.Replacement
import common.Slots
import lookup.DictionaryResult
import java.time.LocalDate

/**
 * maxLength applies only to plain integers with no separators: when it is positive and shorter
 * than the digit count, the digits are read one by one with spaces between them.
 */
class NumberTextNormalizer(
    val language: String,
    val maxLength: Int,
    val input: DictionaryResult,
    val offset: Int,
    val signal: SynthesisState
) : (String, Int) -> String {

    override fun invoke(value: String, chunkOffset: Int): String {
        val verbalizer = NumberVerbalizer
        // The cast runs before the language check, so input.output must be a Slots holding a
        // String second even for languages that are passed through.
        val fullText = (input.output as Slots).second as String
        val base = offset + chunkOffset
        if (language != "zho" && language != "eng") return value
        val chinese = (language == "zho")
        val replacements = ArrayList<Replacement>()
        var i = 0
        while (i < value.length) {
            // Cancellation discards every Replacement collected so far and returns the original
            // chunk.
            if (signal.canceled.get()) return value
            // A match is only tried where a digit, sign or currency symbol starts; every other
            // position advances by one at the end of the loop.
            if (value[i].isDigit() || value[i] in "+-\u2212\uffe5\u00a5\$\u20ac\u00a3") {
                val match = verbalizer.numberPattern.matchAt(value, i)
                if (match != null) {
                    val after = match.range.last + 1
                    // Keycap sequences (digit followed by U+FE0F U+20E3) are left as they are.
                    if (after < value.length && value[after] in "\ufe0f\u20e3") {
                        // This jumps past the match and the one keycap character after it.
                        i = match.range.last + 2
                        continue
                    }
                    val raw = match.value
                    // Up to 24 characters of the full request text on each side of the number,
                    // clamped to it, since earlier rewrites may have made the chunk longer.
                    val before = fullText.substring(maxOf(0, minOf(fullText.length, base + i) - 24), minOf(fullText.length, base + i))
                    val afterCtx = fullText.substring(minOf(fullText.length, base + after), minOf(fullText.length, base + after + 24))
                    // Every Unicode decimal digit, plus the minus sign and the full-width percent,
                    // comma and full stop, is mapped to ASCII, so the patterns below see one form.
                    val asciiToken = buildString(raw.length) {
                        for (ch in raw) append(
                            when {
                                ch.isDigit() -> '0' + ch.digitToInt()
                                ch == '\u2212' -> '-'
                                ch == '\uff05' -> '%'
                                ch == '\uff0c' -> ','
                                ch == '\uff0e' -> '.'
                                else -> ch
                            }
                        )
                    }
                    // Raw tokens longer than 64 characters stay as written.
                    val spoken: String? = if (raw.length <= 64) when {
                        // The sign follows the currency symbol: "$-5" gives "minus ", the spoken 5
                        // and " dollars". A null from spellDecimal leaves the token unchanged.
                        asciiToken.first() in "\uffe5\u00a5\$\u20ac\u00a3" -> {
                            val body = asciiToken.substring(1)
                            val negative = body.startsWith('-')
                            val positive = body.startsWith('+')
                            val amount = verbalizer.spellDecimal(
                                body
                                    .removePrefix("-")
                                    .removePrefix("+"),
                                chinese
                            )
                            if (amount == null) null else {
                                val unit = when (asciiToken.first()) {
                                    '$' -> if (chinese) "美元" else " dollars"
                                    '\u00a5' -> if (chinese) "元" else " yen"
                                    '\u20ac' -> if (chinese) "欧元" else " euros"
                                    '\uffe5' -> if (chinese) "元" else " yuan"
                                    else -> if (chinese) "英镑" else " pounds"
                                }
                                val sign = when {
                                    negative -> if (chinese) "负" else "minus "
                                    positive -> if (chinese) "正" else "plus "
                                    else -> ""
                                }
                                sign + amount + unit
                            }
                        }
                        // A leading sign directly after an ASCII letter or digit, as in "a-1" or
                        // "3-4", leaves the token unchanged.
                        asciiToken.first() in "+-" && before.lastOrNull()?.let { it.isLetterOrDigit() && it.code < 128 } == true -> null
                        else -> {
                            val body = asciiToken.removePrefix("+").removePrefix("-")
                            val sign = when {
                                asciiToken.startsWith('-') -> if (chinese) "负" else "minus "
                                asciiToken.startsWith('+') -> if (chinese) "正" else "plus "
                                else -> ""
                            }
                            // After a version prefix, each dotted part of "2.10" goes through
                            // DigitWordMapper, and the parts are joined with " point " or 点.
                            if (verbalizer.versionPrefixPattern.containsMatchIn(before) && verbalizer.dottedNumberPattern.matches(body)) {
                                sign + body.split('.').joinToString(if (chinese) "点" else " point ", transform = DigitWordMapper(chinese))
                            } else {
                                // Groups 1, 3 and 4 give year, month and day. LocalDate.of throws
                                // for values such as month 13 or February 30, which leaves the
                                // token; in English, months[month - 1] and ordinals[day - 1] need
                                // month 1..12 and day 1..31.
                                val date = verbalizer.datePattern.matchEntire(asciiToken)
                                if (date != null) {
                                    val year = date.groupValues[1].toInt()
                                    val month = date.groupValues[3].toInt()
                                    val day = date.groupValues[4].toInt()
                                    if (runCatching { LocalDate.of(year, month, day) }.isFailure) null
                                    else if (chinese) verbalizer.spellDigits(date.groupValues[1], true) + "年" +
                                            verbalizer.spell(month.toLong(), true) + "月" + verbalizer.spell(day.toLong(), true) + "日"
                                    else verbalizer.months[month - 1] + " " + verbalizer.ordinals[day - 1] + " " + verbalizer.spellYear(year)
                                } else {
                                    val time = verbalizer.timePattern.matchEntire(asciiToken)
                                    if (time != null) {
                                        val hour = time.groupValues[1].toInt()
                                        val minute = time.groupValues[2].toInt()
                                        val second = time.groupValues[3].toIntOrNull()
                                        // Out-of-range fields leave the token. In English "7:05"
                                        // gives the spoken 7, then "oh" and the spoken 5, and
                                        // minute 0 gives "o'clock"; in Chinese minute 0 gives 整
                                        // without seconds, or 零分 with them.
                                        if (hour !in 0..23 || minute !in 0..59 || (second != null && second !in 0..59)) null
                                        else if (chinese) "${verbalizer.spell(hour.toLong(), true)}点${if (minute == 0) if (second == null) "整" else "零分" else (if (minute < 10) "零" else "") + verbalizer.spell(minute.toLong(), true) + "分"}${second?.let { verbalizer.spell(it.toLong(), true) + "秒" } ?: ""}"
                                        else "${verbalizer.spell(hour.toLong(), false)}${if (minute == 0) " o'clock" else " " + (if (minute < 10) "oh " else "") + verbalizer.spell(minute.toLong(), false)}${second?.let { " " + verbalizer.spell(it.toLong(), false) + " seconds" } ?: ""}"
                                    } else if (!body.endsWith('%')) {
                                        // The digits label lets the early returns below yield a
                                        // value from run without leaving invoke.
                                        run digits@{
                                            val allDigits = body.all { it in '0'..'9' }
                                            // A one- or two-digit number before 月 (range 1..12) or
                                            // 日 or 号 (range 1..31) is spoken as a cardinal.
                                            if (allDigits && body.length <= 2 && (afterCtx.startsWith("月") || afterCtx.startsWith("日") ||
                                                        afterCtx.startsWith("号"))) {
                                                val n = body.toLong()
                                                if (n in 1L..(if (afterCtx.startsWith("月")) 12L else 31L)) {
                                                    return@digits sign + verbalizer.spell(n, chinese)
                                                }
                                            }
                                            if (allDigits) {
                                                if (verbalizer.phonePrefixPattern.containsMatchIn(before)) {
                                                    return@digits sign + verbalizer.spellDigits(body, chinese)
                                                }
                                                // && binds tighter than ||: digits are also read one
                                                // by one after an ASCII letter, with a leading zero
                                                // such as "007", or when mobilePattern matches and
                                                // no unit follows.
                                                if ((before.lastOrNull()?.let { it.isLetter() && it.code < 128 } == true) ||
                                                    (body.length > 1 && body.startsWith('0') || verbalizer.mobilePattern.matches(body) &&
                                                            !verbalizer.unitPattern.containsMatchIn(afterCtx))) {
                                                    return@digits sign + verbalizer.spellDigits(body, chinese)
                                                }
                                            }
                                            // Four digits before 年 or after a year prefix are read
                                            // digit by digit in Chinese and through spellYear in
                                            // English.
                                            if (allDigits && body.length == 4 && (afterCtx.startsWith("年") || verbalizer.yearPrefixPattern.containsMatchIn(before))) {
                                                sign + if (chinese) verbalizer.spellDigits(body, true) else verbalizer.spellYear(body.toInt())
                                            } else if (allDigits && verbalizer.unitPattern.containsMatchIn(afterCtx)) {
                                                // At most 16 digits are spoken as a quantity; in
                                                // Chinese, 2 before a classifier becomes 两.
                                                body.toLongOrNull()?.takeIf { body.length <= 16 }?.let { n ->
                                                    if (chinese && n == 2L && verbalizer.classifierPattern.containsMatchIn(afterCtx)) "${sign}两"
                                                    else sign + verbalizer.spell(n, chinese)
                                                }
                                            } else if (!body.contains('.') && !body.contains(',')) {
                                                // With maxLength 4, "-123456" becomes "-1 2 3 4 5
                                                // 6"; shorter integers get null and keep their
                                                // digits.
                                                if (allDigits && maxLength > 0 && body.length > maxLength)
                                                    body.toCharArray().joinToString(separator = " ", prefix = sign, postfix = "")
                                                else null
                                            } else {
                                                // Numbers containing a point or a comma go through
                                                // spellDecimal; a null leaves them unchanged.
                                                verbalizer.spellDecimal(body, chinese)?.let { sign + it }
                                            }
                                        }
                                    } else {
                                        val amount = verbalizer.spellDecimal(body.dropLast(1), chinese)
                                        // Chinese puts 百分之 before the sign and amount, so "-5%"
                                        // gives 百分之, then the sign and amount.
                                        if (amount == null) null else if (chinese) "百分之$sign$amount" else sign + amount + " percent"
                                    }
                                }
                            }
                        }
                    } else null
                    // A result equal to the raw text adds no Replacement.
                    if (spoken != null && spoken != raw) {
                        val replacement = buildString(spoken.length + 2) {
                            // English only: a space is added where an ASCII letter touches the
                            // number, so "abc5kg" gives "abc", the spoken 5, then "kg", each
                            // separated by a space.
                            if (!chinese && i > 0 && (value[i - 1] in 'A'..'Z' || value[i - 1] in 'a'..'z')) append(' ')
                            append(spoken)
                            if (!chinese && after < value.length && (value[after] in 'A'..'Z' || value[after] in 'a'..'z')) append(' ')
                        }
                        replacements.add(Replacement(replacement, i, after))
                    }
                    // Scanning resumes at the exclusive end, so matches never overlap and are
                    // collected in ascending start order.
                    i = after
                    continue
                }
            }
            i++
        }
        if (replacements.isEmpty()) return value
        return buildString(value.length + 32) {
            var position = 0
            // Text from position up to each start is copied and then replaced up to its end, so
            // the order given by RankComparator(5) decides how the ranges are stitched together.
            for (replacement in replacements.sortedWith(RankComparator(5))) {
                append(value, position, replacement.start)
                append(replacement.replacement)
                position = replacement.end
            }
            // The tail after the last replacement is copied unchanged.
            append(value, position, value.length)
        }
    }
}
