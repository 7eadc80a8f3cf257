package app.voice2

/**
 * The linked collections keep insertion order: packages by package key, then platforms.
 */
data class Accumulator(
    val primary: VoiceCatalogVoice,
    val packages: LinkedHashMap<String, VoiceCatalogPackage> = LinkedHashMap(),
    val platforms: LinkedHashSet<String> = LinkedHashSet(),
)
