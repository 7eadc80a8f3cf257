// Adapters: Compose animation under the minified names app.motion.ColorAnimationHelper uses: TwoWayConverter
// (m0_2, and n0_2 its holder), AnimationSpec (B_2) and animateValueAsState (h_2.a, compiled form).
package app.stream

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

class m0_2(toVector: (Any?) -> AnimationVector4D, fromVector: (AnimationVector4D) -> Any?) :
    TwoWayConverter<Any?, AnimationVector4D> by TwoWayConverter(toVector, fromVector)

object n0_2 {
    @JvmField val a: m0_2? = null
}

interface B_2 : AnimationSpec<Any?>

object h_2 {
    @JvmStatic fun a(value: Any?, converter: m0_2, spec: AnimationSpec<Any?>, label: String, composer: Composer, changed: Int): H.V0_2 {
        var state: State<Any?>? = null
        H.p_2.draw(composer) { state = animateValueAsState(value, converter, spec, label = label) }
        return H.V0_2.of(state!!)
    }
}
