// Adapter: androidx.compose.foundation.gestures.DefaultFlingBehavior under a minified name.
package p;

import androidx.compose.animation.core.DecayAnimationSpec;
import androidx.compose.foundation.gestures.DefaultFlingBehavior;
import androidx.compose.foundation.gestures.FlingBehavior;
import androidx.compose.foundation.gestures.ScrollScope;
import androidx.compose.foundation.gestures.ScrollableKt;
import kotlin.coroutines.Continuation;

public final class m_2 implements FlingBehavior {
    private final DefaultFlingBehavior fling;

    @SuppressWarnings("unchecked")
    public m_2(DecayAnimationSpec decay) {
        fling = new DefaultFlingBehavior(decay, ScrollableKt.getDefaultScrollMotionDurationScale());
    }

    @Override
    public Object performFling(ScrollScope scope, float initialVelocity, Continuation<? super Float> continuation) {
        return fling.performFling(scope, initialVelocity, continuation);
    }
}
