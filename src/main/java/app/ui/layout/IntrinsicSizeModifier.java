/*
 * Layout node that fixes a child's width to one of its intrinsic widths. With intrinsicMode 1 the
 * child's minimum intrinsic width is used, otherwise its maximum. The width is computed for the
 * incoming max height, and the child is measured with that exact width and any height. Intrinsic
 * width queries to this node return that same chosen width for both min and max, so parents see
 * one fixed width; height queries pass through to the child.
 */
package app.ui.layout;

import geometry.ConstraintUtil;
import measure.MeasurableItem;
import measure.MeasureOutcome;
import measure.MeasuringScope;
import measure.PlacedItem;
import node.IntrinsicScope;
import node.MeasuringNode;
import runtime.AlignmentDefaults;
import ui.NodeBase;
import units.Bounds;
import util.IndexedTask;

public final class IntrinsicSizeModifier extends NodeBase implements MeasuringNode {
    public int intrinsicMode;
    public boolean coerceWidth;

    @Override
    public final int minIntrinsicHeight(IntrinsicScope scope, MeasurableItem measurable, int width) {
        return measurable.minIntrinsicHeight(width);
    }

    @Override
    public final int minIntrinsicWidth(IntrinsicScope scope, MeasurableItem measurable, int height) {
        // Returns the same mode-selected width as maxIntrinsicWidth, so min and max agree.
        return this.intrinsicMode == 1 ? measurable.minIntrinsicWidth(height) : measurable.maxIntrinsicWidth(height);
    }

    @Override
    public final MeasureOutcome measure(MeasuringScope scope, MeasurableItem measurable, long constraints) {
        int width;
        if (this.intrinsicMode == 1) {
            width = measurable.minIntrinsicWidth(Bounds.maxHeightOf(constraints));
        } else {
            width = measurable.maxIntrinsicWidth(Bounds.maxHeightOf(constraints));
        }
        // A negative intrinsic width is clamped to 0 before building constraints.
        if (width < 0) {
            width = 0;
        }
        if (width < 0) {
            ConstraintUtil.throwIllegalArgument("width(" + width + ") must be >= 0");
            throw null;
        }
        // Exact width (min equals max) with height unbounded from 0 to Integer.MAX_VALUE. For
        // example, a minimum intrinsic width of 120 gives constraints of exactly 120 wide.
        long fixed = ConstraintUtil.create(width, width, 0, Integer.MAX_VALUE);
        // With coerceWidth set, the fixed constraints are coerced into the incoming ones, so the
        // parent's limits take priority over the intrinsic width.
        PlacedItem placeable = measurable.measure(this.coerceWidth ? ConstraintUtil.constrain(constraints, fixed) : fixed);
        // The node reports the child's measured size as its own and places it through an
        // IndexedTask.
        return scope.layout(placeable.width, placeable.height, AlignmentDefaults.NONE, new IndexedTask(placeable, 6));
    }

    @Override
    public final int maxIntrinsicHeight(IntrinsicScope scope, MeasurableItem measurable, int width) {
        return measurable.maxIntrinsicHeight(width);
    }

    @Override
    public final int maxIntrinsicWidth(IntrinsicScope scope, MeasurableItem measurable, int height) {
        return this.intrinsicMode == 1 ? measurable.minIntrinsicWidth(height) : measurable.maxIntrinsicWidth(height);
    }
}
