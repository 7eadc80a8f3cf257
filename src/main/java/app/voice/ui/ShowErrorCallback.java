/*
 * Deferred renderer that draws an icon by resource id through `IconImage` on the composer it
 * receives.
 */
package app.voice.ui;

import app.functions.BinaryFunction;
import voiceimport.FlagsHelper;

public final class ShowErrorCallback implements BinaryFunction {
    public final int iconId;
    public final int changed;

    public ShowErrorCallback(int iconId, int changed) {
        this.iconId = iconId;
        this.changed = changed;
    }

    @Override
    public final Object invoke(Object obj, Object changedInt) {
        // The first argument must be the composer and the second an Integer, or a
        // ClassCastException is thrown.
        H.p_2 composer = (H.p_2) obj;
        ((Integer) changedInt).getClass();
        // The stored changed bits are ORed with 1 before they are passed on to
        // `updateChangedFlags`.
        VoiceSettingsScreensKt.IconImage(this.iconId, composer, FlagsHelper.updateChangedFlags(this.changed | 1));
        return kotlin.Unit.INSTANCE;
    }
}
