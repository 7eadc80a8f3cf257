// Adapter: kotlin.collections.builders.MapBuilder under a minified name: c() checks it is still mutable,
// p marks it read-only, l is its size, q the empty map.
package v1

class e_2(capacity: Int) : LinkedHashMap<Any?, Any?>(capacity) {
    @JvmField var p = false

    val l: Int get() = size

    fun c() {
        if (p) throw UnsupportedOperationException()
    }

    companion object {
        @JvmField val q = e_2(0).also { it.p = true }
    }
}
