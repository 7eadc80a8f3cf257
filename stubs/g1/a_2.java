// Adapter: library composables merged under a minified name: painterResource (A) and LazyList (e, as
// LazyRow).
package g1;

import androidx.compose.foundation.gestures.FlingBehavior;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.PaddingValues;
import androidx.compose.foundation.lazy.LazyDslKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function1;
import androidx.compose.ui.graphics.painter.Painter;
import androidx.compose.ui.res.PainterResources_androidKt;

public final class a_2 {
    private a_2() {}

    /** LazyRow, for the project's copy of it (the library's LazyList). */
    @SuppressWarnings("unchecked")
    public static void e(Modifier modifier, s.u_2 state, PaddingValues padding, FlingBehavior fling, boolean scrollEnabled,
            Alignment.Vertical alignment, Arrangement.Horizontal arrangement, Function1 content, Composer composer, int changed, int changed1) {
        LazyDslKt.LazyRow(modifier, state.getState(), padding, false, arrangement, alignment, fling, scrollEnabled, content, composer, 0, 0);
    }

    public static Painter A(int id, Composer composer, int changed) {
        return PainterResources_androidKt.painterResource(id, composer, changed);
    }
}
