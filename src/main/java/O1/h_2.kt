package O1

/** Kind 5: a catalog voice tile's click while one of its packages downloads; that package (the pair's first) goes to [onCancel]. */
class h_2(private val onCancel: Function1<*, *>, private val kind: Int, private val active: t1.f_2<*, *>) : G1.a_2<Any?> {
    override fun a(): Any? = H.p_2.uncheckedCast<(Any?) -> Any?>(onCancel)(active.d)
}
