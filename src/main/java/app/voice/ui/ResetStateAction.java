/*
 * Resets one Compose state to a fixed value, with `mode` picking the value and how it is written.
 * Plain writes store false (modes 0, 9), true (19) or null (1–3, 5, 10–12, 18, 20–22). Other modes
 * use a named setter: `setFlagState` with false (4, 13) or true (17), `setEditingFlag` with false
 * (6, 23) or true (the default), `setToggle` with false (7, 8), and `setMoreOptionsOn` with true
 * (14). Modes 15 and 16 replace a dictionary draft with a changed copy.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import app.functions.Clock;
import app.voice.EmptySets;

public final class ResetStateAction implements Clock {
    public final int mode;
    /**
     * The one state this action writes; its held type must match the mode, for example a
     * UserDictionaryDraft in modes 15 and 16.
     */
    public final MutableState state;

    public ResetStateAction(MutableState state, int mode) {
        this.mode = mode;
        this.state = state;
    }

    @Override
    public final Object run() {
        // Only mode 8 returns Boolean.TRUE; every other mode returns kotlin.Unit.INSTANCE.
        return switch (this.mode) {
            case 0 -> {
                this.state.setValue(false);
                yield kotlin.Unit.INSTANCE;
            }
            case 1 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 2 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 3 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 4 -> {
                VoiceSettingsScreensKt.setFlagState(this.state, false);
                yield kotlin.Unit.INSTANCE;
            }
            case 5 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 6 -> {
                VoiceSettingsScreensKt.setEditingFlag(this.state, false);
                yield kotlin.Unit.INSTANCE;
            }
            case 7 -> {
                VoiceSettingsScreensKt.setToggle(this.state, false);
                yield kotlin.Unit.INSTANCE;
            }
            case 8 -> {
                VoiceSettingsScreensKt.setToggle(this.state, false);
                yield Boolean.TRUE;
            }
            case 9 -> {
                this.state.setValue(false);
                yield kotlin.Unit.INSTANCE;
            }
            case 10 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 11 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 12 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 13 -> {
                VoiceSettingsScreensKt.setFlagState(this.state, false);
                yield kotlin.Unit.INSTANCE;
            }
            case 14 -> {
                VoiceSettingsScreensKt.setMoreOptionsOn(this.state, true);
                yield kotlin.Unit.INSTANCE;
            }
            case 15 -> {
                // Reads the current draft and stores a copy built from it, passing EmptySets.EMPTY
                // in the position it takes in this call. The cast requires the state to hold a
                // UserDictionaryDraft.
                UserDictionaryDraft draft = (UserDictionaryDraft) this.state.getValue();
                this.state.setValue(UserDictionaryDraft.copy$default(draft, false, null, null, true, EmptySets.EMPTY, false, null, 207));
                yield kotlin.Unit.INSTANCE;
            }
            case 16 -> {
                UserDictionaryDraft draft = (UserDictionaryDraft) this.state.getValue();
                // Like mode 15, but the boolean arguments differ and EmptySets.EMPTY takes a later
                // argument position.
                this.state.setValue(UserDictionaryDraft.copy$default(draft, false, null, null, false, null, true, EmptySets.EMPTY, 63));
                yield kotlin.Unit.INSTANCE;
            }
            case 17 -> {
                VoiceSettingsScreensKt.setFlagState(this.state, true);
                yield kotlin.Unit.INSTANCE;
            }
            case 18 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 19 -> {
                this.state.setValue(true);
                yield kotlin.Unit.INSTANCE;
            }
            case 20 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 21 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 22 -> {
                this.state.setValue(null);
                yield kotlin.Unit.INSTANCE;
            }
            case 23 -> {
                VoiceSettingsScreensKt.setEditingFlag(this.state, false);
                yield kotlin.Unit.INSTANCE;
            }
            // Any mode above 23, or a negative one, lands here and sets the editing flag to true.
            default -> {
                VoiceSettingsScreensKt.setEditingFlag(this.state, true);
                yield kotlin.Unit.INSTANCE;
            }
        };
    }
}
