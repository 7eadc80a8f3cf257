// Adapter: kotlin.Result.Failure under a minified name (d: the exception).
package t1

class h_2(@JvmField val d: Throwable) {
    override fun equals(other: Any?) = other is h_2 && d == other.d

    override fun hashCode() = d.hashCode()

    override fun toString() = "Failure($d)"
}
