/*
 * Holds a parsed voice catalog, with lookup maps by id, locale and language group built lazily on
 * first use.
 */
package app.voice2

data class VoiceCatalogSnapshot(val schemaVersion: Int, @JvmField val voices: MutableList<VoiceCatalogVoice>, val languageGroups: MutableList<VoiceCatalogLanguageGroup>) {
    val byId by lazy {
        voices.associateBy { it.id };
    }
    /**
     * Voices with an empty locale are left out, and for a shared locale associateBy keeps the
     * later voice.
     */
    val byLocale by lazy {
        voices.filter {
            !it.locale.isNullOrEmpty();
        }.associateBy { it.locale };
    }
    private val byLanguageGroup by lazy {
        voices.groupBy { it.languageGroup };
    }

    /**
     * An unknown group gives an empty list, never null.
     */
    fun getVoicesForLanguageGroup(languageGroup: String) = byLanguageGroup[languageGroup] ?: emptyList();
}
