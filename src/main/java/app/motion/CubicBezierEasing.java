/*
 * Precomputes 101 samples of an easing curve made of two cubic Bezier polynomials and reads them
 * back by linear interpolation. For each x = i/100 the static block bisects for the parameter t at
 * which the x polynomial (control values 0.175 and 0.35) equals x, then stores the y polynomial
 * (control values 0.5 and 1) at that t in samples. computeFling turns an input into the
 * interpolated value and the slope of its segment, returned as a FlingResult.
 */
package app.motion;

public abstract class CubicBezierEasing {
    public static final float[] samples = new float[101];

    static {
        float[] fArr = new float[101];
        float f = 0.0f;
        float f2 = 0.0f;
        // f and f2 are not reset for each i: x grows with i and both polynomials rise over [0, 1],
        // so the previous t stays a valid lower bound.
        for (int i = 0; i < 100; i++) {
            float f4 = i / 100.0f;
            // Bisection for the curve parameter whose value matches f4
            float f5 = 1.0f;
            float f6;
            float f9;
            float f10;
            float f11;
            while (true) {
                f6 = ((f5 - f) / 2.0f) + f;
                f9 = 1.0f - f6;
                f10 = f6 * 3.0f * f9;
                f11 = f6 * f6 * f6;
                float estimate = ((f6 * 0.35000002f) + (f9 * 0.175f)) * f10 + f11;
                // Stops within 1e-5 of the target, leaving t and its terms in f6, f9, f10 and f11
                // for the sample below.
                if (Math.abs(estimate - f4) < 1.0E-5d) {
                    break;
                }
                if (estimate > f4) {
                    f5 = f6;
                } else {
                    f = f6;
                }
            }
            samples[i] = ((f9 * 0.5f) + f6) * f10 + f11;
            float f12 = 1.0f;
            float f14;
            float f15;
            float f16;
            float f17;
            // The second bisection works the other way round: it finds t where the y polynomial
            // equals x and stores the x polynomial there in the local fArr.
            while (true) {
                f14 = ((f12 - f2) / 2.0f) + f2;
                f15 = 1.0f - f14;
                f16 = f14 * 3.0f * f15;
                f17 = f14 * f14 * f14;
                float estimate = ((f15 * 0.5f) + f14) * f16 + f17;
                if (Math.abs(estimate - f4) < 1.0E-5d) {
                    break;
                }
                if (estimate > f4) {
                    f12 = f14;
                } else {
                    f2 = f14;
                }
            }
            fArr[i] = ((f14 * 0.35000002f) + (f15 * 0.175f)) * f16 + f17;
        }
        // The last entry is set to exactly 1 rather than solved, so the table ends on the curve's
        // endpoint.
        fArr[100] = 1.0f;
        samples[100] = 1.0f;
    }

    public static FlingResult computeFling(float f) {
        float f6 = 0.0f;
        float f3 = 1.0f;
        float f2 = k0.c_2.w(f, 0.0f, 1.0f);
        int i = (int) (f2 * 100.0f);
        // An index of 100 or more skips interpolation, leaving distance 1 and velocity 0.
        if (i < 100) {
            float f4 = i / 100.0f;
            float[] fArr = samples;
            float f5 = fArr[i];
            // The slope of segment i is its rise divided by the 0.01 width; e.g. samples 0.40 and
            // 0.42 give 2.0.
            f6 = (fArr[i + 1] - f5) / (((i + 1) / 100.0f) - f4);
            // Example: f2 = 0.255 gives i = 25 and f3 = samples[25] + 0.005 * slope.
            f3 = ((f2 - f4) * f6) + f5;
        }
        return new FlingResult(f3, f6);
    }
}
