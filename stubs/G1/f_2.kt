// Adapter: kotlin.jvm.functions.Function3 under a minified name (invoke is h()); a composer that the
// caller hands in reaches h() wrapped in its adapter.
package G1

interface f_2<P1, P2, P3, R> : Function3<P1, P2, P3, R> {
    fun h(p1: P1, p2: P2, p3: P3): R

    override fun invoke(p1: P1, p2: P2, p3: P3): R = h(p1, H.p_2.adapt(p2), p3)
}
