// Adapter: androidx.compose.ui.geometry.Offset (packed in a long) under a minified name (d: x, e: y).
package Z

object c_2 {
    @JvmStatic fun d(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

    @JvmStatic fun e(packed: Long): Float = Float.fromBits(packed.toInt())
}
