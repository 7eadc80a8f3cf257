/*
 * Copies a voice's id into a Compose state when run, which marks that voice in the UI.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import app.functions.Clock;
import tts.vocalizer.voice.VoiceEntry;

public final class SetVoiceIdAction implements Clock {
    public final int mode;
    public final VoiceEntry voiceEntry;
    public final MutableState voiceIdHolder;

    public SetVoiceIdAction(VoiceEntry voiceEntry, MutableState voiceIdHolder, int mode) {
        this.mode = mode;
        this.voiceEntry = voiceEntry;
        this.voiceIdHolder = voiceIdHolder;
    }

    /**
     * Both branches do exactly the same thing, so `mode` has no effect on the result.
     */
    @Override
    public final Object run() {
        return switch (this.mode) {
            case 0 -> {
                VoiceEntry it = this.voiceEntry;
                // The id is read when `run` executes, not when the action is built.
                this.voiceIdHolder.setValue(it.id);
                yield kotlin.Unit.INSTANCE;
            }
            default -> {
                VoiceEntry it = this.voiceEntry;
                this.voiceIdHolder.setValue(it.id);
                yield kotlin.Unit.INSTANCE;
            }
        };
    }
}
