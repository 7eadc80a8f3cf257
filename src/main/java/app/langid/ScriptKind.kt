package app.langid

/**
 * Script families that languages share; [accepts] tells whether a language code is written in the
 * family. NONE accepts no language.
 */
enum class ScriptKind(private val languages: Set<String>) {
    ARABIC(setOf("ara", "fas", "urd")),
    CJK(setOf("zho", "yue", "iii", "jpn", "kor")),
    CYRILLIC(setOf("bul", "rus", "ukr")),
    LATINIC(
        setOf(
            "cat", "ces", "cym", "dan", "deu", "eng", "eus", "fin", "fra", "glg", "gle", "hat", "hrv", "hun",
            "ind", "isl", "ita", "lit", "msa", "nld", "nno", "nob", "pol", "por", "ron", "slk", "slv", "spa",
            "swe", "tur", "vie",
        ),
    ),
    NONE(emptySet());

    fun accepts(language: String): Boolean = language in languages
}
