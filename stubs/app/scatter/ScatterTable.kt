// Adapter: androidx.collection's MutableIntObjectMap under the names app.parse.ParseState uses.
package app.scatter

typealias ScatterTable = androidx.collection.MutableIntObjectMap<Any?>

object ScatterDefaults {
    @JvmField
    val DEFAULT: androidx.collection.IntObjectMap<Any?> = androidx.collection.emptyIntObjectMap()
}
