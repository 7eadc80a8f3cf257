/*
 * Moves a setting one step within a range on each call and reports the result through
 * onValueChange, always returning TRUE.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;

public final class RangeStepAction implements G1.a_2 {

    public final Function1 onValueChange;

    public final int value;

    public final int step;

    public final L1.h_2 range;

    public final int variant;

    public RangeStepAction(Function1 onValueChange, int i, int i2, L1.h_2 intRange, int i3) {
        this.variant = i3;
        this.onValueChange = onValueChange;
        this.value = i;
        this.step = i2;
        this.range = intRange;
    }

    @Override
    public final Object a() {
        // Variant 0 adds step and any other subtracts it, and the raw result goes through
        // snapToStep: value 50 and step 10 give snapToStep(60, range, 10) up or snapToStep(40,
        // range, 10) down.
        switch (this.variant) {
            case 0:
                Function1 callback = this.onValueChange;
                int i = this.value;
                int i2 = this.step;
                callback.invoke(VoiceSettingsScreensKt.snapToStep(i + i2, this.range, i2));
                return Boolean.TRUE;
            default:
                Function1 callback2 = this.onValueChange;
                int i3 = this.value;
                int i4 = this.step;
                callback2.invoke(VoiceSettingsScreensKt.snapToStep(i3 - i4, this.range, i4));
                return Boolean.TRUE;
        }
    }
}
