package tts.vocalizer.voice

import java.util.Collections
import java.util.concurrent.CountDownLatch

/**
 * the voice catalog: per-bridge voice lists plus an immutable [Snapshot] of
 * lookup indexes that is rebuilt after every change and published through a
 * volatile field.
 */
class VoiceRepository {

    /**
     * one immutable voice-catalog generation. [voices] + the id/lang indexes
     * are built together then published as a single volatile reference; a
     * reader grabs it once via [get] and reads/iterates with no lock while a
     * concurrent rebuild swaps in a complete new generation.
     */
    class Snapshot(
        /** all voices, unmodifiable. */
        val voices: List<VoiceEntry>,
        /** id → voice. */
        val byId: Map<String, VoiceEntry>,
        /** lowercased id → voice. */
        val byLowerId: Map<String, VoiceEntry>,
        /** lang3 → voices. */
        val byLanguage: Map<String, List<VoiceEntry>>,
        /** "lang3-country3" → voices. */
        val byLanguageCountry: Map<String, List<VoiceEntry>>,
    ) {
        companion object {
            /** empty views + indexes. */
            val EMPTY = Snapshot(emptyList(), emptyMap(), emptyMap(), emptyMap(), emptyMap())
        }
    }

    /** the published store. begins EMPTY; [rebuildSnapshot] derives a generation. */
    @Volatile
    private var snapshot: Snapshot = Snapshot.EMPTY

    /** per-bridge voice lists: bridge → its voices. */
    private val entriesByBridge = HashMap<String, MutableList<VoiceEntry>>()

    /** current snapshot (lock-free read). */
    fun get(): Snapshot = snapshot

    /** write-once latch with count 1. */
    val loadedLatch = CountDownLatch(1)

    // ── write paths ──

    /**
     * adds the voices whose id is not in the catalog yet and rebuilds the
     * snapshot if any was added.
     */
    @Synchronized
    fun addVoices(v: List<VoiceEntry>) {
        var added = 0
        val existing = HashMap(snapshot.byId)  // id-indexed view for cross-bridge dedup
        for (e in v.toList()) {
            if (!existing.containsKey(e.id)) {
                entriesByBridge.getOrPut(e.bridge) { mutableListOf() }.add(e)
                existing[e.id] = e
                added++
            }
        }
        if (added > 0) rebuildSnapshot()
    }

    /** derive + publish a fresh catalog generation. */
    fun rebuildSnapshot() {
        val byId = HashMap<String, VoiceEntry>()
        val byLowerId = HashMap<String, VoiceEntry>()
        val byLanguage = HashMap<String, MutableList<VoiceEntry>>()
        val byLanguageCountry = HashMap<String, MutableList<VoiceEntry>>()
        val ordered = ArrayList<VoiceEntry>()
        for (v in entriesByBridge.values.flatten().toList()) {
            if (byId.containsKey(v.id)) continue  // first-wins on id collision
            ordered.add(v)
            byId[v.id] = v
            byLowerId[v.id.lowercase()] = v
            // catalog language grouping.
            byLanguage.getOrPut(v.lang3) { mutableListOf() }.add(v)
            // also index by the lang3-country3 pair
            byLanguageCountry.getOrPut("${v.lang3}-${v.country3}") { mutableListOf() }.add(v)
            // "iii" voices are also listed under "zho"
            if (v.lang3.equals("iii", ignoreCase = true)) {
                byLanguage.getOrPut("zho") { mutableListOf() }.add(v)
                byLanguageCountry.getOrPut("zho-${v.country3}") { mutableListOf() }.add(v)
            }
        }
        snapshot = Snapshot(
            voices = Collections.unmodifiableList(ordered),
            byId = Collections.unmodifiableMap(byId),
            byLowerId = Collections.unmodifiableMap(byLowerId),
            byLanguage = Collections.unmodifiableMap(byLanguage.mapValues { Collections.unmodifiableList(it.value) }),
            byLanguageCountry = Collections.unmodifiableMap(byLanguageCountry.mapValues { Collections.unmodifiableList(it.value) }),
        )
    }

    /**
     * removes the voices with the given ids from every bridge and rebuilds
     * the snapshot if any was removed.
     */
    @Synchronized
    fun removeVoices(ids: Set<String>) {
        if (ids.isEmpty() || snapshot.byId.isEmpty()) return
        var removed = 0
        for (list in entriesByBridge.values) {
            val before = list.size
            list.removeAll { it.id in ids }
            removed += before - list.size
        }
        if (removed > 0) rebuildSnapshot()
    }

    /**
     * merges [voices] into the catalog by id (later duplicates of an id within
     * [voices] are ignored), regroups by bridge and rebuilds the indexes once.
     */
    @Synchronized
    fun replaceVoices(voices: List<VoiceEntry?>?) {
        if (voices.isNullOrEmpty()) return
        val byId = HashMap<String, VoiceEntry>(snapshot.byId)
        val seen = HashSet<String>()
        var added = 0
        for (v in voices.filterNotNull().toList()) if (seen.add(v.id)) { byId[v.id] = v; added++ }
        if (added == 0) return
        entriesByBridge.clear()
        // regroup the merged catalog by each voice's own bridge id.
        byId.values.forEach { entriesByBridge.getOrPut(it.bridge) { mutableListOf() }.add(it) }
        rebuildSnapshot()
    }
}
