/*
 * Calls the held filter's b with every key of the map when holderState has a value, then returns
 * the delegate's a() result, or null when it is empty.
 */
package scroll

object FlushMapper : (Q.b_2, FilteredMap) -> Any? {
    override fun invoke(a: Q.b_2, b: FilteredMap): Any? {
        val filteredMapA = b
        val filterA = filteredMapA.holderState.value as Q.c_2?
        if (filterA != null)
            for (keyA in filteredMapA.keys)
                filterA.b(keyA)
        filteredMapA.delegate.a().let {
            if (it.isEmpty()) return null
            return it
        }
    }
}
