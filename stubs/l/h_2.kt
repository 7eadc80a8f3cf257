// Adapter: a fling default under a minified name (a: none given).
package l

object h_2 {
    @JvmField val a: Any? = null
}
