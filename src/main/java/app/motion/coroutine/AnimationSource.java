/*
 * Gives every method a default: both await methods return a new o_2 built from 0, and both time
 * methods return 0, so an implementer may override any subset.
 */
package app.motion.coroutine;

import N0.o_2;

public interface AnimationSource {
    default Object awaitAnimation(long n, long n2, x1.c_2 continuation) {
        return new o_2(0L);
    }

    default long nextFrameTime(long n, long n2, int n3) {
        return 0L;
    }

    default long getStartOffset(int n, long l) {
        return 0L;
    }

    default Object awaitFling(long l, x1.c_2 continuation) {
        return new o_2(0L);
    }
}
