package app.langid

class TimedCache(val clock: () -> Long) {
    val ttl = 2_000L
    val lock = Any()
    val cache = HashMap<ScriptKind, String>()
    val expiry = HashMap<ScriptKind, Long>()

    // Drops expired keys from both maps and extends the deadline of the remaining ones.
    fun evictExpired() = synchronized(lock) {
        val now = clock()

        // A deadline passed only if now is strictly later.
        val iterator = expiry.iterator()
        while (iterator.hasNext()) {
            val (_, deadline) = iterator.next()
            if (now > deadline) iterator.remove()
        }
        cache.keys.retainAll(expiry.keys)
        // Each pass renews all survivors, so a key expires only after ttl with no pass.
        for (key in expiry.keys) expiry[key] = now + ttl
    }
}
