// Adapter: kotlin.collections.IndexedValue under a minified name (a: index, b: value).
package u1

data class x_2(@JvmField val a: Int, @JvmField val b: Any?)
