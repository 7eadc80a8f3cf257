// Adapter: androidx.compose.ui.platform's SemanticsNode.isVisible under a minified name (s).
package t0;

public final class N_2 {
    private N_2() {}

    public static boolean s(z0.o_2 node) {
        return androidx.compose.ui.platform.SemanticsUtils_androidKt.isVisible(node.node);
    }
}
