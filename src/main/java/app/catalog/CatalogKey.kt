package app.catalog

import app.voice2.VoiceCatalogPackage

/** The lazy-list key of a catalog row (kind 28: a package, keyed by its id). */
class CatalogKey(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = (p1 as VoiceCatalogPackage).id
}
