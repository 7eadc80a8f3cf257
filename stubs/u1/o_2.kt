// Adapter: kotlin.collections' collectionSizeOrDefault(10) under a minified name.
package u1

object o_2 {
    @JvmStatic fun s0(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}
