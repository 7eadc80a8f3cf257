// Adapter: androidx.compose.ui.input.pointer.PointerInputChange under a minified name (b: uptime, k: the
// historical changes, l: the position packed in a long).
package m0

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

class s_2(val change: PointerInputChange) {
    val b: Long get() = change.uptimeMillis

    @OptIn(ExperimentalComposeUiApi::class)
    val k: List<d_2> get() = change.historical.map(::d_2)

    val l: Long get() = pack(change.position)

    companion object {
        @JvmStatic fun pack(offset: Offset): Long = (offset.x.toRawBits().toLong() shl 32) or (offset.y.toRawBits().toLong() and 0xFFFFFFFFL)
    }
}
