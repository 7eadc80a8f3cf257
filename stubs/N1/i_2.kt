// Adapter: the withIndex iterator factory (a merged lambda, kind 4: list.iterator()) under a minified name.
package N1

class i_2(kind: Int, private val items: Iterable<*>) : () -> Iterator<*> {
    override fun invoke(): Iterator<*> = items.iterator()
}
