// Adapter: RowScope's weight(1f) element (LayoutWeightElement) under a minified name.
package app.ui.layout;

import androidx.compose.foundation.layout.LayoutWeightElement;

public final class N_2 {
    private N_2() {}

    public static T.p_2 a() {
        return T.p_2.of(new LayoutWeightElement(1f, true));
    }
}
