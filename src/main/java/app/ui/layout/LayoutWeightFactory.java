package app.ui.layout;

import androidx.compose.foundation.layout.LayoutWeightElement;
import ui.ModifierItem;

public final class LayoutWeightFactory {
    public static final LayoutWeightFactory INSTANCE = new LayoutWeightFactory();

    /**
     * Always builds a LayoutWeightElement with weight 1.0 and fill enabled.
     */
    public static ModifierItem weightElement() {
        if (1.0f > 0.0d) {
            return new LayoutWeightElement(1.0f, true);
        }
        throw new IllegalArgumentException("invalid weight 1.0; must be greater than zero");
    }
}
