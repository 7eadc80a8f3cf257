// Adapter: kotlin.collections.IndexingIterable (withIndex) under a minified name.
package N1

class k_2(kind: Int, private val iterators: () -> Iterator<*>) : Iterable<Any?> {
    override fun iterator(): Iterator<Any?> = kotlin.jvm.internal.a_2(iterators())
}
