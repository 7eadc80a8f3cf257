// Adapter: Kotlin stdlib and androidx helpers merged under a minified name: coerceIn (x, w), the packing
// of two ints into a long (d) and Preconditions.checkNotNull (q).
package k0

object c_2 {
    @JvmStatic fun x(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    @JvmStatic fun w(value: Float, min: Float, max: Float): Float = value.coerceIn(min, max)

    @JvmStatic fun d(first: Int, second: Int): Long = (first.toLong() shl 32) or (second.toLong() and 0xFFFFFFFFL)

    @JvmStatic fun <T> q(value: T?, message: String): T = androidx.core.util.Preconditions.checkNotNull(value, message)
}
