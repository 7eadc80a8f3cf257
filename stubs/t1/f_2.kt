// Adapter: kotlin.Pair under a minified name (d: first, e: second).
package t1

data class f_2<A, B>(@JvmField val d: A, @JvmField val e: B) {
    override fun toString() = "($d, $e)"
}
