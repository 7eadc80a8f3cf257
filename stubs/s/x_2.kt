// Adapter: a LazyList default under a minified name (a_3: no spacing).
package s

object x_2 {
    @JvmField val a_3 = 0f
}
