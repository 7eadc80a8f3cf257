// Adapter: Color.VectorConverter's vector-to-color function for a color space (a library lambda, kind 15)
// under a minified name.
package G0

import androidx.compose.animation.VectorConverter
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.ui.graphics.Color

class f_2(kind: Int, private val space: b0.c_2) : (AnimationVector4D) -> Any? {
    override fun invoke(vector: AnimationVector4D): Any? =
        a0.v_2(Color.VectorConverter(space.space).convertFromVector(vector).value.toLong())
}
