// Adapter: kotlin.ranges.IntProgression (IntRange) under a minified name (d: first, e: last).
package L1

class h_2(first: Int, last: Int, step: Int) {
    val range = IntProgression.fromClosedRange(first, last, step)

    @JvmField val d = range.first
    @JvmField val e = range.last
}
