/*
 * Serves a bring-into-view request on the platform View hosting a node. The bounds from the Clock
 * are shifted by the scope's transformed origin and passed to View.requestRectangleOnScreen. It
 * completes without suspending and always returns Unit.
 */
package scrolling;

import android.graphics.Rect;
import android.view.View;

import kotlin.Unit;
import coroutines.SuspendFrame;
import functions.Clock;
import geometry.Bounds;
import node.HostNode;
import node.LayoutScope;
import node.NodeUtils;

public final class BringIntoViewResponder implements SuspendHandler {
    public final HostNode coordinates;

    public BringIntoViewResponder(HostNode hostNode) {
        this.coordinates = hostNode;
    }

    @Override
    public final Object run(LayoutScope layoutScope, Clock clock, SuspendFrame continuation) {
        View view = NodeUtils.getView(this.coordinates);
        // The origin, packed as 0L, is transformed so that the bounds can be shifted by the
        // scope's offset.
        long transformOffset = layoutScope.transformOffset(0L);
        Bounds bounds = (Bounds) clock.get();
        // When the provider yields null, no translation happens and no rectangle is requested.
        Bounds translate = bounds != null ? bounds.translate(transformOffset) : null;
        if (translate != null) {
            // Coordinates are cast to int and so truncated, not rounded; false means the scroll
            // need not be immediate.
            view.requestRectangleOnScreen(new Rect((int) translate.left, (int) translate.top, (int) translate.right, (int) translate.bottom), false);
        }
        return Unit.INSTANCE;
    }
}
