/*
 * A single Function1 whose behaviour is chosen by the id fixed at construction, so one class can
 * serve as several small lambdas over strings, bytes and files.
 */
package app.voice2

import java.io.File
import java.util.Locale
import java.util.regex.Pattern

class CatalogFunctions(
    private val `$id`: Int
) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (this.`$id`) {
            0 -> {
                val input = p1 as String
                // Path separators, wildcard, quote, angle and pipe characters and control
                // characters each become an underscore, e.g. a/b:c gives a_b_c; empty or blank
                // results fall back to voice.
                val sanitized = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]").matcher(input).replaceAll("_")
                return if (sanitized.isBlank()) "voice" else sanitized
            }
            1 -> {
                return "%02x".format(p1 as Byte)
            }
            2 -> {
                val file = p1 as File
                return file.isFile
            }
            3 -> {
                val file = p1 as File
                return file.name
            }
            4 -> {
                // Masking with 0xff makes a negative byte such as -1 print as ff, and Locale.ROOT
                // keeps the digits ASCII.
                return "%02x".format(Locale.ROOT, (p1 as Byte).toInt() and 0xff)
            }
            5 -> {
                return "%02x".format(Locale.ROOT, (p1 as Byte).toInt() and 0xff)
            }
            6 -> {
                return "%02x".format(p1 as Byte)
            }
            else -> {
                val name = VoiceClassifier.normalizeName(p1 as String)
                val detected = VoiceClassifier.pipelinePattern.find(name)
                // Null when the normalized name does not match.
                return detected?.groupValues?.get(1)
            }
        }
    }
}
