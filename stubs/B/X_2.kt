// Adapter: androidx.compose.animation.SplineBasedFloatDecayAnimationSpec under a minified name.
package B

import androidx.compose.animation.SplineBasedFloatDecayAnimationSpec
import androidx.compose.animation.core.FloatDecayAnimationSpec
import androidx.compose.ui.unit.Density

class X_2(density: Density) : FloatDecayAnimationSpec by SplineBasedFloatDecayAnimationSpec(density)
