/*
 * Serves as a one-argument callback for a single tuning value. invoke unboxes an Integer and
 * stores it in stateA through h. It then calls saveVoiceTuning with the four states reordered so
 * that stateA sits at argument position branch, 0 to 3, while the other three keep the order B, C,
 * D.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.voice2.VoiceSettings;
import tts.vocalizer.voice.VoiceEntry;

/**
 * Stores a new value in stateA and saves the tuning; branch tells which of the
 * four tuning slots stateA stands for.
 */
public final class DeferredValueSetter implements Function1 {
    public final int branch;
    public final H.f0_2 stateA;
    public final H.f0_2 stateB;
    public final H.f0_2 stateC;
    public final H.f0_2 stateD;
    public final VoiceSettings settings;
    public final VoiceEntry entry;

    public DeferredValueSetter(H.f0_2 stateA, VoiceSettings settings, VoiceEntry entry, H.f0_2 stateB, H.f0_2 stateC, H.f0_2 stateD, int branch) {
        this.branch = branch;
        this.stateA = stateA;
        this.settings = settings;
        this.entry = entry;
        this.stateB = stateB;
        this.stateC = stateC;
        this.stateD = stateD;
    }

    @Override
    public final Object invoke(Object value) {
        int branch = this.branch;
        // A non-Integer argument throws ClassCastException, and null throws NullPointerException
        // on unboxing.
        int newVal = ((Integer) value).intValue();
        // Example: branch 2 passes (stateB, stateC, stateA, stateD), so stateA fills the third
        // slot; branch 3 or any value outside 0 to 2, negatives included, puts stateA last.
        switch (branch) {
            case 0: {
                // In every branch the value is stored before the save call.
                stateA.h(newVal);
                VoiceSettingsScreensKt.saveVoiceTuning(settings, entry, stateA, stateB, stateC, stateD);
                return kotlin.Unit.INSTANCE;
            }
            case 1: {
                stateA.h(newVal);
                VoiceSettingsScreensKt.saveVoiceTuning(settings, entry, stateB, stateA, stateC, stateD);
                return kotlin.Unit.INSTANCE;
            }
            case 2: {
                stateA.h(newVal);
                VoiceSettingsScreensKt.saveVoiceTuning(settings, entry, stateB, stateC, stateA, stateD);
                return kotlin.Unit.INSTANCE;
            }
            default: {
                stateA.h(newVal);
                VoiceSettingsScreensKt.saveVoiceTuning(settings, entry, stateB, stateC, stateD, stateA);
                return kotlin.Unit.INSTANCE;
            }
        }
    }
}
