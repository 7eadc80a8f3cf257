/*
 * Describes one catalog voice with its language, quality, platform metadata and the packages that
 * provide it.
 */
package app.voice2

data class VoiceCatalogVoice(@JvmField val id: String, @JvmField val voiceKey: String, val name: String, val sourceName: String, val normalizedName: String, @JvmField val languageGroup: String, val languageName: String, val locale: String, val region: String, val countryCode: String, val qualityId: String, val qualityLabel: String, val multilanguage: Boolean, val languageInferred: Boolean, val platforms: Set<String>, val packages: MutableList<VoiceCatalogPackage>) {
    /**
     * Builds a new list on each read, so seed-only and bundled asset packages never appear here.
     */
    val downloadablePackages
        get() = packages.filterTo(ArrayList<VoiceCatalogPackage>()) {
            it.isDownloadable;
        };
}
