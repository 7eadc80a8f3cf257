/*
 * Ends an edit and then runs a follow-up action; both variants take the same steps in the same
 * order and return Unit.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;

public final class ResetAction implements G1.a_2 {

    public final int variant;

    public final G1.a_2 action;

    public final MutableState editingState;

    public ResetAction(G1.a_2 action, MutableState mutableState, int i) {
        this.variant = i;
        this.action = action;
        this.editingState = mutableState;
    }

    @Override
    public final Object a() {
        switch (this.variant) {
            case 0:
                MutableState mutableState = this.editingState;
                // The flag is turned off before action runs, so it is already false if action
                // throws.
                VoiceSettingsScreensKt.setEditingFlag(mutableState, false);
                this.action.a();
                return kotlin.Unit.INSTANCE;
            default:
                VoiceSettingsScreensKt.setEditingFlag(this.editingState, false);
                this.action.a();
                return kotlin.Unit.INSTANCE;
        }
    }
}
