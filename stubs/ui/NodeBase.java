// Adapter: androidx.compose.ui.Modifier.Node under an invented readable name.
package ui;

public abstract class NodeBase extends androidx.compose.ui.Modifier.Node {
}
