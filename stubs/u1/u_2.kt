// Adapter: kotlin.collections.EmptyList under a minified name.
package u1

object u_2 {
    @JvmField val d: List<Nothing> = emptyList()
}
