/*
 * Deferred renderer for the language detection UI, with `mode` choosing what it draws. Mode 0
 * draws a single `DetectionRow` for a language string, and any other mode draws the whole
 * `LanguageDetectionSection` for the app. Both get the stored checked state and click action.
 */
package app.voice.ui;

import app.functions.BinaryFunction;
import app.functions.Clock;
import tts.vocalizer.VocalizerApp;
import voiceimport.FlagsHelper;

public final class ShowStatusCallback implements BinaryFunction {
    public final int mode;
    /**
     * Must be a String in mode 0 and a VocalizerApp in any other mode.
     */
    public final Object subject;
    public final boolean checked;
    public final Clock onClick;

    public ShowStatusCallback(Object subject, boolean checked, Clock onClick, int changed, int mode) {
        this.mode = mode;
        this.subject = subject;
        this.checked = checked;
        this.onClick = onClick;
    }

    @Override
    public final Object invoke(Object obj, Object changedInt) {
        int mode = this.mode;
        H.p_2 composer = (H.p_2) obj;
        ((Integer) changedInt).getClass();
        switch (mode) {
            case 0:
                // Each branch passes its own constant to `updateChangedFlags`, so the
                // constructor's `changed` argument is not used.
                VoiceSettingsScreensKt.DetectionRow((String) this.subject, this.checked, this.onClick, composer, FlagsHelper.updateChangedFlags(7));
                break;
            default:
                VoiceSettingsScreensKt.LanguageDetectionSection((VocalizerApp) this.subject, this.checked, this.onClick, composer, FlagsHelper.updateChangedFlags(385));
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
