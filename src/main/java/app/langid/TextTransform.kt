/*
 * Acts as a callable chosen by kind. Kind 0 takes a regex MatchResult and returns its matched text
 * NFKC-normalized, with Hangul conjoining jamo mapped to compatibility jamo when language is
 * "kor". Any other kind passes arg and language to z0.r_2.d.a and returns Unit. An argument of the
 * wrong type fails its cast with ClassCastException.
 */
package app.langid

import java.text.Normalizer

class TextTransform(
    val language: String,
    val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> {
            val match = arg as MatchResult
            val str = match.value
            var normalized = Normalizer.normalize(str, Normalizer.Form.NFKC)
            // map Hangul conjoining jamo to compatibility jamo
            if (language == "kor") {
                val buf = StringBuilder()
                var ci = 0
                while (ci < normalized.length) {
                    val c = normalized[ci].code
                    // Leading consonants index the first string counting from 0x1100, and vowels
                    // shift by a fixed offset, so 0x1161 becomes 0x314F. Trailing consonants index
                    // the second string counting from 0x11A8; any other char passes through.
                    val r = when {
                        c in 0x1100..0x1112 ->
                            "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ"[c - 0x1100].code
                        c in 0x1161..0x1175 -> c + 0x1FEE
                        c in 0x11a8..0x11c2 ->
                            "ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ"[c - 0x11a8].code
                        else -> c
                    }
                    buf.append(r.toChar())
                    ci++
                }
                normalized = buf.toString()
            }
            normalized
        }
        else -> {
            val receiver = arg as z0.k_2
            z0.r_2.d.a(receiver, language)
            Unit
        }
    }
}
