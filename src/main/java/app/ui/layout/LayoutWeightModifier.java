/*
 * Parent-data node that records its weight and fill on a WeightData object for the parent layout
 * to read. An existing WeightData is reused and updated in place. Any other parent data, or none,
 * is replaced by a new WeightData.
 */
package app.ui.layout;

import node.ParentDataNode;
import ui.NodeBase;

public final class LayoutWeightModifier extends NodeBase implements ParentDataNode {

    public float weight;

    public boolean fill;

    @Override
    public final Object modifyParentData(Object obj) {
        WeightData data;
        if (obj instanceof WeightData) {
            data = (WeightData) obj;
        } else {
            data = null;
        }
        if (data == null) {
            data = new WeightData();
        }
        // Both fields are overwritten, so this node's weight and fill replace any values from
        // earlier nodes in the chain.
        data.weight = this.weight;
        data.fill = this.fill;
        return data;
    }
}
