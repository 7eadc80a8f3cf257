/*
 * Layout node that serves bring-into-view requests. run wraps this node, the layout scope and the
 * bounds provider in a CachedAudio and starts a BringIntoViewTask inside EventLog.coroutineScope.
 * computeBringIntoViewRect maps the requested bounds into this node's coordinates. The attached
 * flag links the two paths: onCoordinatesChanged sets it and the computation reads it, so requests
 * arriving before the first coordinates callback resolve to null.
 */
package scrolling;

import kotlin.Unit;
import coroutines.SuspendFrame;
import functions.Clock;
import geometry.Bounds;
import intrinsics.SuspendState;
import layout.Coordinates;
import media.CachedAudio;
import modifier.NodeBase;
import node.LayoutScope;
import node.NodeUtils;
import node.SegmentResult;
import node.SynthesisTiming;
import relocation.Requester;
import runtime.EventLog;
import util.NumberUtils;

public final class BringIntoViewNode extends NodeBase implements SuspendHandler, SegmentResult, SynthesisTiming {
    public static final BringIntoViewKey key = new BringIntoViewKey();
    public boolean attached;
    public Requester requester;

    // Maps the requested bounds into this node's coordinates; null while either side is not laid out.
    public static final Bounds computeBringIntoViewRect(BringIntoViewNode bringIntoViewNode, LayoutScope layoutScope, Clock clock) {
        // In this class attached is only ever set to true, so once the first coordinates callback
        // has run, only the laid-out checks can still yield null.
        if (bringIntoViewNode.isLaidOut && bringIntoViewNode.attached) {
            LayoutScope findScope = NodeUtils.findScope(bringIntoViewNode);
            if (!layoutScope.getNode().isLaidOut) {
                return null;
            }
            Bounds bounds = (Bounds) clock.get();
            if (bounds == null) {
                return null;
            }
            // localPositionOf gives the requester's position relative to this node's scope. Its
            // left and top are packed into one offset, and the requested bounds are translated by
            // that offset.
            Bounds localPositionOf = findScope.localPositionOf(layoutScope, false);
            return bounds.translate(NumberUtils.packOffset(localPositionOf.left, localPositionOf.top));
        }
        return null;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final void onCoordinatesChanged(Coordinates coordinates) {
        this.attached = true;
    }

    @Override
    public final Object run(LayoutScope layoutScope, Clock clock, SuspendFrame continuation) {
        CachedAudio cachedAudio = new CachedAudio(this, layoutScope, clock);
        Object coroutineScope = EventLog.coroutineScope(new BringIntoViewTask(this, layoutScope, clock, cachedAudio, null), continuation);
        // The suspension marker is passed through unchanged so the caller suspends; any other
        // outcome is reported as Unit.
        return coroutineScope == SuspendState.COROUTINE_SUSPENDED ? coroutineScope : Unit.INSTANCE;
    }
}
