/*
 * Continuation frame for BringIntoViewOwner.perform. On resume it stores the incoming value in
 * resumeValue and sets the sign bit of resumeFlags. It then re-enters perform with a null first
 * argument and itself as the frame, returning whatever perform returns.
 */
package scrolling;

import coroutines.SuspendFrame;
import geometry.Bounds;

public final class SuspendContinuation extends SuspendFrame {
    public Object resumeValue;
    public int stateOffset;
    public int resumeFlags;
    public Object[] savedSlots;
    public final BringIntoViewOwner owner;
    public Bounds result;
    public int stateIndex;

    public SuspendContinuation(BringIntoViewOwner owner, SuspendFrame continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resumeValue = obj;
        this.resumeFlags |= Integer.MIN_VALUE;
        return this.owner.perform(null, this);
    }
}
