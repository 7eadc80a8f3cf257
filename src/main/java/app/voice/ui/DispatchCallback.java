/*
 * Deferred renderer that draws one of three settings sections, chosen by `mode`. The first
 * constructor takes an int value and a Function1 target, plus a mode. The second always selects
 * mode 2 and keeps the app object plus its `changed` value.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.functions.BinaryFunction;
import tts.vocalizer.VocalizerApp;
import voiceimport.FlagsHelper;

public final class DispatchCallback implements BinaryFunction {
    /**
     * Mode 0 draws speed and pitch, mode 1 draws number reading, and any other value draws the
     * language enhancement dialogs.
     */
    public final int mode;
    public final int value;
    /**
     * Typed as Object because it holds a Function1 in modes 0 and 1 and a VocalizerApp otherwise;
     * the mode decides the cast.
     */
    public final Object target;

    public DispatchCallback(int value, Function1 target, int changed, int mode) {
        this.mode = mode;
        this.value = value;
        this.target = target;
    }

    public DispatchCallback(VocalizerApp app, int changed) {
        this.mode = 2;
        this.target = app;
        // In this mode `value` is not content: it holds the caller's changed bits, which are ORed
        // with 1 to build the flags at render time.
        this.value = changed;
    }

    @Override
    public final Object invoke(Object obj, Object changedInt) {
        int mode = this.mode;
        H.p_2 composer = (H.p_2) obj;
        Integer num = (Integer) changedInt;
        switch (mode) {
            case 0:
                num.getClass();
                // Here `value` is the current setting passed to the section, and `target` is its
                // change callback.
                VoiceSettingsScreensKt.SpeedAndPitchControl(this.value, (Function1) this.target, composer, FlagsHelper.updateChangedFlags(1));
                break;
            case 1:
                num.getClass();
                VoiceSettingsScreensKt.NumberReadingSection(this.value, (Function1) this.target, composer, FlagsHelper.updateChangedFlags(1));
                break;
            default:
                num.intValue();
                VoiceSettingsScreensKt.LanguageEnhancementDialogs((VocalizerApp) this.target, composer, FlagsHelper.updateChangedFlags(this.value | 1));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
