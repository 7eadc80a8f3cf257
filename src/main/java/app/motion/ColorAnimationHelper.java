/*
 * Builds a color animation: a converter between a color and its animation vector is made for the
 * color space of j, cached through the composer, and passed with spec to h_2.a under the label
 * "ColorAnimation".
 */
package app.motion;

import H.V0_2;
import H.l_2;
import H.p_2;

import a0.v_2;

import app.stream.B_2;
import app.stream.h_2;
import app.stream.m0_2;
import app.stream.n0_2;

public abstract class ColorAnimationHelper {
    public static final V0_2 colorAnimation(long j, B_2 spec, p_2 composer, int i) {
        boolean z = composer.f(v_2.f(j));
        Object H = composer.H();
        // The converter is rebuilt only when the composer reports a changed color space or its
        // slot still holds the l_2.a marker; otherwise the cached one is reused.
        if (z || H == l_2.a) {
            b0.c_2 colorSpace = v_2.f(j);
            l.c_2 toVector = l.c_2.e;
            G0.f_2 fromVector = new G0.f_2(15, colorSpace);
            m0_2 converter = n0_2.a;
            m0_2 colorConverter = new m0_2(toVector, fromVector);
            composer.a0(colorConverter);
            H = colorConverter;
        }
        // (i << 3) & 896 shifts the caller's bits left by three and keeps bits 7 to 9; e.g. i =
        // 112 gives 896.
        return h_2.a(new v_2(j), (m0_2) H, spec, "ColorAnimation", composer, (i << 3) & 896);
    }
}
