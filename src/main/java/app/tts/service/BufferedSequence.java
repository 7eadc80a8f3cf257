package app.tts.service;

import androidx.compose.animation.core.AnimationVector;
import androidx.compose.animation.core.VectorizedFloatAnimationSpec;

import java.util.ArrayList;

import app.stream.E_2;
import app.stream.p0;
import app.stream.s_2;
import app.stream.z_2;

/**
 * Forwards e and g to a VectorizedFloatAnimationSpec built from n, n2 and easing. i() and l()
 * return imported and failed. Built with no arguments it is a voice-pack import summary: the packs imported, the
 * packs that failed, and the reasons (a list of strings).
 */
public final class BufferedSequence implements p0 {
    public int imported;
    public int failed;
    public final Object reasons;

    public BufferedSequence(int n, int n2, z_2 easing) {
        this.imported = n;
        this.failed = n2;
        this.reasons = new VectorizedFloatAnimationSpec<AnimationVector>(new E_2(n, n2, easing).spec);
    }

    /**
     * e and g cast reasons to the animation spec, so only instances built with the three-argument constructor
     * support them.
     */
    public BufferedSequence() {
        this.reasons = new ArrayList();
    }

    @Override
    public int i() {
        return this.imported;
    }

    @Override
    public int l() {
        return this.failed;
    }

    @Override
    public s_2 e(long j, s_2 s_22, s_2 s_23, s_2 s_24) {
        return new s_2(((VectorizedFloatAnimationSpec<AnimationVector>) this.reasons).getValueFromNanos(j, s_22.vector, s_23.vector, s_24.vector));
    }

    @Override
    public s_2 g(long j, s_2 s_22, s_2 s_23, s_2 s_24) {
        return new s_2(((VectorizedFloatAnimationSpec<AnimationVector>) this.reasons).getVelocityFromNanos(j, s_22.vector, s_23.vector, s_24.vector));
    }
}
