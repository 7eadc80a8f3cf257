// Adapter: kotlin.collections.EmptySet under a minified name.
package u1

object w_2 {
    @JvmField val d: Set<Nothing> = emptySet()
}
