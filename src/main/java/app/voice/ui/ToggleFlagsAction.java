/*
 * Switches from one Compose page or state to another: when run, it turns `hideState` off and
 * `showState` on. Modes 0 and 1 clear `hideState` through `setDictionaryOn`; mode 2 and every
 * other mode write false to it directly.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import app.functions.Clock;

public final class ToggleFlagsAction implements Clock {
    public final int mode;
    public final MutableState hideState;
    public final MutableState showState;

    public ToggleFlagsAction(MutableState hideState, MutableState showState, int mode) {
        this.mode = mode;
        this.hideState = hideState;
        this.showState = showState;
    }

    @Override
    public final Object run() {
        // Whatever the mode, the result is the same pair: hide off first, show on second. Only the
        // way the first write is made differs.
        switch (this.mode) {
            case 0:
                VoiceSettingsScreensKt.setDictionaryOn(this.hideState, false);
                this.showState.setValue(true);
                break;
            case 1:
                VoiceSettingsScreensKt.setDictionaryOn(this.hideState, false);
                this.showState.setValue(true);
                break;
            case 2:
                this.hideState.setValue(false);
                this.showState.setValue(true);
                break;
            default:
                this.hideState.setValue(false);
                this.showState.setValue(true);
                break;
        }
        return kotlin.Unit.INSTANCE;
    }
}
