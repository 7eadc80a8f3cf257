/*
 * Continuation frame for AnimationSourceImpl.awaitFling; besides the resumed value and label it
 * carries startTime and a source reference, and on resume it re-enters that method.
 */
package app.motion.coroutine;

public final class AnimationContinuationD extends z1.c_2 {
    public long startTime;
    public final AnimationSourceImpl owner;
    public AnimationSourceImpl source;

    public Object value;
    public int label;

    public AnimationContinuationD(AnimationSourceImpl animationSource, z1.c_2 continuation) {
        super(continuation);
        this.owner = animationSource;
    }

    @Override
    public final Object j(Object object) {
        this.value = object;
        // Sets the sign bit of label to mark the frame resumed, then calls with zero for the time.
        this.label |= Integer.MIN_VALUE;
        return this.owner.awaitFling(0L, this);
    }
}
