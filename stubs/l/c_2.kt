// Adapter: Color.VectorConverter's color-to-vector function (a library lambda; e is the one instance)
// under a minified name.
package l

import androidx.compose.animation.VectorConverter
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.ui.graphics.Color

class c_2 private constructor() : (Any?) -> AnimationVector4D {
    override fun invoke(value: Any?): AnimationVector4D {
        val color = (value as a0.v_2).color
        return Color.VectorConverter(color.colorSpace).convertToVector(color)
    }

    companion object {
        @JvmField val e = c_2()
    }
}
