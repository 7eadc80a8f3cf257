// Adapter: kotlin.collections.ArraysKt under a minified name (U: fill with null).
package u1

object l_2 {
    @JvmStatic fun U(array: Array<Any?>, from: Int, to: Int) = array.fill(null, from, to)
}
