// Adapter: androidx.compose.ui.node.LayoutNode's companion under a minified name (O: the z-order comparator).
package s0;

import java.util.Comparator;

public final class D_2 {
    private D_2() {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Comparator<Object> O = (Comparator) androidx.compose.ui.node.LayoutNode.Companion.getZComparator$ui_release();
}
