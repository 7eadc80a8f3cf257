package app.tts.service;

import java.util.ArrayList;

import app.stream.E_2;
import app.stream.p0;
import app.stream.s_2;
import app.stream.z_2;

/**
 * Forwards e and g to an a1.b_2 built from n, n2 and easing. i() and l() return first and second.
 */
public final class BufferedSequence implements p0 {
    public int first;
    public int second;
    public final Object delegate;

    public BufferedSequence(int n, int n2, z_2 easing) {
        this.first = n;
        this.second = n2;
        this.delegate = new a1.b_2(new E_2(n, n2, easing));
    }

    /**
     * e and g cast delegate to a1.b_2, so only instances built with the three-argument constructor
     * support them.
     */
    public BufferedSequence() {
        this.delegate = new ArrayList();
    }

    @Override
    public int i() {
        return this.first;
    }

    @Override
    public int l() {
        return this.second;
    }

    @Override
    public s_2 e(long j, s_2 s_22, s_2 s_23, s_2 s_24) {
        return ((a1.b_2) this.delegate).e(j, s_22, s_23, s_24);
    }

    @Override
    public s_2 g(long j, s_2 s_22, s_2 s_23, s_2 s_24) {
        return ((a1.b_2) this.delegate).g(j, s_22, s_23, s_24);
    }
}
