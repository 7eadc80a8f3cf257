/*
 * Turns a whole percent into a fraction on each call: 45 gives 0.45f, and 150 gives 1.5f
 * unclamped.
 */
package app.voice.ui;

public final class ProgressFraction implements G1.a_2 {

    public final int percent;

    public ProgressFraction(int i) {
        this.percent = i;
    }

    @Override
    public final Object a() {
        return Float.valueOf(this.percent / 100.0f);
    }
}
