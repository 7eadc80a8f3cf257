package app.numwords

/** Spells out each digit of a string, in Chinese or in English. */
class DigitWordMapper(private val chinese: Boolean) : (String) -> String {
    /**
     * Every character must be an ASCII digit, or the word lookup throws.
     */
    override fun invoke(p1: String): String =
        NumberVerbalizer.spellDigits(p1, chinese)
}
