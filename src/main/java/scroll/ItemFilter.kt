/*
 * Kind 0 returns the filter's c result, or true when null; other kinds wrap the argument in a
 * FilteredMap.
 */
package scroll

class ItemFilter(val filter: Q.j_2?, val kind: Int) : (Any?) -> Any {
    override fun invoke(a: Any?): Any = when (kind) {
        0 -> filter?.c(a) ?: true
        else -> FilteredMap(filter, a as MutableMap<Any, Any?>)
    }
}
