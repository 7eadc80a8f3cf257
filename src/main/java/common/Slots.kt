package common

import java.util.concurrent.atomic.AtomicLong

/**
 * Three values under one name. The prefetcher's form (Slots(8)) holds its miss, hit and error
 * counters; the dictionary step's holds the request text before and after the global rules and
 * the detection that found its tokens.
 */
class Slots(@JvmField val first: Any?, @JvmField val second: Any?, @JvmField val third: Any?) {
    constructor(counters: Int) : this(AtomicLong(), AtomicLong(), AtomicLong())
}
