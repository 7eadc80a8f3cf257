/*
 * Keeps PCM chunks by key in access order and evicts the least recently used ones once their
 * summed capacity passes 2,097,152 bytes; single chunks over 262,144 bytes or with empty pcm are
 * refused.
 */
package app.pcm

import kotlin.math.min

class SegmentCache {
    @Volatile var hits: Int = 0
    @Volatile var misses: Int = 0
    @Volatile var puts: Int = 0
    @Volatile private var rejectedCount: Int = 0
    @Volatile var evictions: Int = 0

    val lock = Any()
    val entries = LinkedHashMap<String, PcmChunk>(16, 0.75f, true)
    var totalSize = 0

    fun put(key: String, value: PcmChunk) {
        val maxSize = min(MAX_ENTRY_BYTES, MAX_TOTAL_BYTES)
        if (value.capacity > maxSize || value.pcm.isEmpty()) {
            rejectedCount++
            return
        }

        synchronized(lock) {
            val previous = entries[key]
            if (previous != null) {
                // Replacing a key first subtracts the old capacity so the total counts each key
                // once.
                totalSize -= previous.capacity
            }
            entries[key] = value
            totalSize += value.capacity
            puts++

            // Access order: the least recently used entries come first.
            val iterator = entries.iterator()
            // The new entry is the newest, so older ones go first; one put can evict several
            // entries when needed.
            while (totalSize > MAX_TOTAL_BYTES && iterator.hasNext()) {
                val eldest = iterator.next()
                iterator.remove()
                totalSize -= eldest.value.capacity
                evictions++
            }
        }
    }

    private companion object {
        const val MAX_TOTAL_BYTES = 2097152
        const val MAX_ENTRY_BYTES = 262144
    }
}
