// Adapter: kotlin.jvm.functions.Function4 under a minified name (invoke is f()); a composer that the
// caller hands in reaches f() wrapped in its adapter.
package G1

interface g_2<P1, P2, P3, P4, R> : Function4<P1, P2, P3, P4, R> {
    fun f(p1: P1, p2: P2, p3: P3, p4: P4): R

    override fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R = f(p1, p2, H.p_2.adapt(p3), p4)
}
