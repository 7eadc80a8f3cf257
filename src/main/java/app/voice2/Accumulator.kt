package app.voice2

/**
 * The linked collections keep insertion order. Null resource values and null platform entries are
 * allowed.
 */
data class Accumulator(
    val primary: VoiceCatalogVoice,
    val packages: LinkedHashMap<VoiceCatalogPackage, VoiceCatalogResource?> = LinkedHashMap(),
    val platforms: LinkedHashSet<MicrosoftExchange?> = LinkedHashSet(),
)
