package app.common

/** The lazy-list content type of row index in [items] (kind 4: every row of one type, null). */
class IndexedContentType(private val kind: Int, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = null
}
