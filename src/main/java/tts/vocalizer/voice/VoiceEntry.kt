package tts.vocalizer.voice

/**
 * an immutable voice catalog entry. a null model is normalized to "" and
 * the tier key is trimmed once at construction (null becomes ""), so
 * display + lookup code never re-handles null or re-trims.
 */
class VoiceEntry(
    @JvmField val id: String,
    @JvmField val lang3: String,
    cty3: String,
    @JvmField val variant: String,
    @JvmField val bridge: String,
    @JvmField val tag: String,
    model: String?,
    @JvmField val sampleRate: Int,
    @JvmField val priority: Int,
    tier: String?,
) : Comparable<VoiceEntry> {

    @JvmField val country3: String = cty3
    @JvmField val model: String = model ?: ""
    @JvmField val tier: String = tier?.trim().orEmpty()

    fun copy(tier: String?) = VoiceEntry(id, lang3, country3, variant, bridge, tag, model, sampleRate, priority, tier)

    /** orders by lang3, then country, then higher priority first, then id. */
    override fun compareTo(other: VoiceEntry): Int {
        val cmp = arrayOf(
            { o: VoiceEntry -> o.lang3 }, { o: VoiceEntry -> o.country3 },
        ).firstNotNullOfOrNull { map ->
            val result = map(this).compareTo(map(other))
            if (result != 0) result else null
        } ?: 0
        if (cmp != 0) return cmp
        // higher priority sorts earlier, id as the final deterministic tiebreaker
        return (other.priority.compareTo(priority)).takeIf { it != 0 } ?: id.compareTo(other.id)
    }

    override fun toString(): String = id
}
