// Adapter: kotlin.jvm.functions.Function2 under a minified name (invoke is i()); a composer, coroutine
// scope or continuation that the caller hands in reaches i() wrapped in its adapter.
package G1

interface e_2<P1, P2, R> : Function2<P1, P2, R> {
    fun i(p1: P1, p2: P2): R

    override fun invoke(p1: P1, p2: P2): R = i(H.p_2.adapt(p1), H.p_2.adapt(p2))
}
