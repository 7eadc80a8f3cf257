/*
 * Nudges an integer setting by one toward a range bound on each call, passing the snapped value to
 * onValueChange and returning Unit.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;

public final class StepAction implements G1.a_2 {

    public final int variant;

    public final int value;

    public final L1.h_2 range;

    public final Function1 onValueChange;

    /**
     * Argument order differs from RangeStepAction: value comes first and the variant second.
     */
    public StepAction(int i, int i2, Function1 onValueChange, L1.h_2 intRange) {
        this.variant = i2;
        this.value = i;
        this.range = intRange;
        this.onValueChange = onValueChange;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                // step down while above the range's first value
                if (this.value > this.range.d) {
                    // With value 5 and d equal to 0 this sends snapToStep(4, range, 1); with value
                    // 0 nothing is sent.
                    this.onValueChange.invoke(VoiceSettingsScreensKt.snapToStep(this.value - 1, this.range, 1));
                }
                return kotlin.Unit.INSTANCE;
            default:
                // step up while below the range's last value
                if (this.value < this.range.e) {
                    // With e equal to 10, value 9 sends snapToStep(10, range, 1), and value 10
                    // sends nothing.
                    this.onValueChange.invoke(VoiceSettingsScreensKt.snapToStep(this.value + 1, this.range, 1));
                }
                return kotlin.Unit.INSTANCE;
        }
    }
}
