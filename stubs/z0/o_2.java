// Adapter: androidx.compose.ui.semantics.SemanticsNode under a minified name: g(replaced, fake) its
// children, c() the coordinates its bounds come from, d its unmerged configuration, c its layout node
// and g its id.
package z0;

import androidx.compose.ui.layout.LayoutCoordinates;
import androidx.compose.ui.semantics.SemanticsNode;
import java.util.ArrayList;
import java.util.List;

public final class o_2 {
    public final SemanticsNode node;

    public o_2(SemanticsNode node) {
        this.node = node;
    }

    public List<o_2> g(boolean includeReplaced, boolean includeFake) {
        List<o_2> children = new ArrayList<>();
        for (SemanticsNode child : node.getChildren$ui_release(includeReplaced, includeFake, false)) children.add(new o_2(child));
        return children;
    }

    public LayoutCoordinates c() {
        return node.findCoordinatorToGetBounds$ui_release();
    }

    public k_2 getD() {
        return k_2.of(node.getUnmergedConfig$ui_release());
    }

    public Object getC() {
        return node.getLayoutNode$ui_release();
    }

    public int getG() {
        return node.getId();
    }
}
