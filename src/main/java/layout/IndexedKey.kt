package layout

/** The key of a lazy list's row [index]: the key selector [key] applied to that row's item. */
class IndexedKey(private val key: (Any?) -> Any?, private val kind: Int, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])!!
}
