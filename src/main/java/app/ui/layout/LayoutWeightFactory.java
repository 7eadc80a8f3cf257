/*
 * Builds a weight modifier element with weight 1 and fill set to true, wrapped through T.p_2.of.
 */
package app.ui.layout;

import androidx.compose.foundation.layout.LayoutWeightElement;

public final class LayoutWeightFactory {
    public static final LayoutWeightFactory INSTANCE = new LayoutWeightFactory();

    public static T.p_2 weightElement() {
        // The constant 1.0 is always greater than zero, so the exception below is never reached.
        if (1.0f > 0.0d) {
            return T.p_2.of(new LayoutWeightElement(1.0f, true));
        }
        throw new IllegalArgumentException("invalid weight 1.0; must be greater than zero");
    }
}
