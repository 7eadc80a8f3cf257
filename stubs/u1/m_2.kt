// Adapter: kotlin.collections.CollectionsKt under a minified name; only the members the project calls.
package u1

object m_2 {
    @JvmStatic fun B0(items: Iterable<*>, item: Any?): Boolean = items.contains(item)

    @JvmStatic fun I0(items: Iterable<*>, other: Iterable<*>): Set<*> = items.intersect(other.toSet())

    @JvmStatic fun b1(items: Iterable<*>): Set<*> = items.toSet()

    @JvmStatic fun z0(items: Iterable<*>): Sequence<*> = items.asSequence()

    @JvmStatic fun F0(items: List<*>): Any? = items.first()

    @JvmStatic fun M0(items: List<*>): Any? = items.last()

    @JvmStatic fun N0(items: List<*>): Any? = items.lastOrNull()

    @JvmStatic fun X0(items: Iterable<*>): List<*> = items.toList()
}
