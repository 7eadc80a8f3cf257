// Adapter: androidx.compose.animation.core's DecayAnimationSpecImpl (generateDecayAnimationSpec) under a
// minified name.
package m

import androidx.compose.animation.core.DecayAnimationSpec
import androidx.compose.animation.core.FloatDecayAnimationSpec
import androidx.compose.animation.core.generateDecayAnimationSpec

class y_2(spec: FloatDecayAnimationSpec) : DecayAnimationSpec<Float> by spec.generateDecayAnimationSpec()
