// Adapter: kotlin.collections.EmptyMap under a minified name.
package u1

object v_2 {
    @JvmField val d: Map<Nothing, Nothing> = emptyMap()
}
