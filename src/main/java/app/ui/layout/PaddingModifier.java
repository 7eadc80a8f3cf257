/*
 * Layout node that pads its child by start, top, end and bottom amounts given in dp. Each side is
 * rounded to pixels. The child is measured with constraints reduced by the horizontal and vertical
 * totals, and the node's size is the child's size plus padding, kept within the incoming
 * constraints.
 */
package app.ui.layout;

import blocks.PlaceBlock;
import geometry.ConstraintUtil;
import measure.MeasurableItem;
import measure.MeasureOutcome;
import measure.MeasuringScope;
import measure.PlacedItem;
import node.MeasuringNode;
import runtime.AlignmentDefaults;
import ui.NodeBase;

public final class PaddingModifier extends NodeBase implements MeasuringNode {

    public float start;

    public float top;

    public float end;

    public float bottom;

    public boolean rtlAware;

    @Override
    public final MeasureOutcome measure(MeasuringScope scope, MeasurableItem measurable, long constraints) {
        // Sides are rounded one by one, so each totals rounded pixels. For example, 8 dp start and
        // 8 dp end at 2x density give 16 + 16 = 32 px removed from the child's width limits.
        int horizontal = scope.roundToPx(this.start) + scope.roundToPx(this.end);
        int vertical = scope.roundToPx(this.top) + scope.roundToPx(this.bottom);
        // Shrinking the constraints first keeps child plus padding within the parent's limits.
        PlacedItem placeable = measurable.measure(ConstraintUtil.offset(-horizontal, -vertical, constraints));
        return scope.layout(ConstraintUtil.constrainWidth(placeable.width + horizontal, constraints), ConstraintUtil.constrainHeight(placeable.height + vertical, constraints), AlignmentDefaults.NONE, new PlaceBlock(this, placeable, scope, 7));
    }
}
