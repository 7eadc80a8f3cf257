package app.voice2

/** The draft of one catalog `<voice>` while its `<package>` children are read. */
class VoiceBuilder(
    val id: String,
    val voiceKey: String,
    val displayName: String,
    val sourceName: String,
    val normalizedName: String,
    val languageGroupId: String,
    val languageName: String,
    val localeCode: String,
    val regionCode: String,
    val countryCode: String,
    val qualityId: String,
    val qualityLabel: String,
    val isMultilanguage: Boolean,
    val languageInferred: Boolean,
    val platformSet: Set<String>,
) {
    val packages: MutableList<VoiceCatalogPackage> = ArrayList()
}
