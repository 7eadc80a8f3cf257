// Adapter: androidx.compose.ui.draganddrop.ComposeDragShadowBuilder (private constructor, reached by
// reflection) under a minified name.
package W

import android.view.View
import androidx.compose.ui.unit.Density

fun a_2(density: Density, decorationSize: Long, draw: Function1<*, *>): View.DragShadowBuilder =
    Class.forName("androidx.compose.ui.draganddrop.ComposeDragShadowBuilder")
        .getDeclaredConstructor(Density::class.java, Long::class.javaPrimitiveType, Function1::class.java)
        .apply { isAccessible = true }
        .newInstance(density, decorationSize, draw) as View.DragShadowBuilder
