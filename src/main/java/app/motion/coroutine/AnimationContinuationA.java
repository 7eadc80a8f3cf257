/*
 * Continuation frame for the owner's awaitAnimation: on resume it stores the value and re-enters
 * that method with itself as the continuation.
 */
package app.motion.coroutine;

public final class AnimationContinuationA extends z1.c_2 {
    public Object result;
    public int label;
    public final SynthesisSession owner;

    public AnimationContinuationA(SynthesisSession SynthesisSession2, z1.c_2 continuation) {
        super(continuation);
        this.owner = SynthesisSession2;
    }

    @Override
    public final Object j(Object object) {
        this.result = object;
        // The sign bit of label marks this frame as resumed before the call, which passes zero for
        // both times.
        this.label |= Integer.MIN_VALUE;
        return this.owner.awaitAnimation(0L, 0L, this);
    }
}
