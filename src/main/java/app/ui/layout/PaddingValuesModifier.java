/*
 * Layout node that pads its child using a PaddingSpec whose left and right values are resolved
 * from the current layout direction. Any negative side is rejected with IllegalArgumentException
 * before measuring. Otherwise each side is rounded to pixels, the child is measured with
 * constraints reduced by the totals, and the node's size is the child's size plus padding, kept
 * within the incoming constraints.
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

public final class PaddingValuesModifier extends NodeBase implements MeasuringNode {
    public PaddingSpec paddingValues;

    @Override
    public final MeasureOutcome measure(MeasuringScope scope, MeasurableItem measurable, long constraints) {
        // Float.compare treats -0.0 as less than 0, so a negative-zero side is also rejected along
        // with any truly negative value.
        if (Float.compare(this.paddingValues.leftPadding(scope.getLayoutDirection()), 0) < 0 || Float.compare(this.paddingValues.topPadding(), 0) < 0 || Float.compare(this.paddingValues.rightPadding(scope.getLayoutDirection()), 0) < 0 || Float.compare(this.paddingValues.bottomPadding(), 0) < 0) {
            throw new IllegalArgumentException("Padding must be non-negative");
        }
        int left = scope.roundToPx(this.paddingValues.leftPadding(scope.getLayoutDirection()));
        // Left and right are resolved for the layout direction, so in right-to-left layouts the
        // start and end padding land on the correct sides.
        int horizontal = scope.roundToPx(this.paddingValues.rightPadding(scope.getLayoutDirection())) + left;
        int top = scope.roundToPx(this.paddingValues.topPadding());
        int vertical = scope.roundToPx(this.paddingValues.bottomPadding()) + top;
        // The child's max width and height shrink by the padding totals; for example, 10 px left
        // and 6 px right reduce its max width by 16.
        PlacedItem placeable = measurable.measure(ConstraintUtil.offset(-horizontal, -vertical, constraints));
        // The reported size adds the padding back to the child's size, then clamps it to the
        // incoming constraints in case the child exceeded its reduced limits.
        return scope.layout(ConstraintUtil.constrainWidth(placeable.width + horizontal, constraints), ConstraintUtil.constrainHeight(placeable.height + vertical, constraints), AlignmentDefaults.NONE, new PlaceBlock(placeable, scope, this, 8));
    }
}
