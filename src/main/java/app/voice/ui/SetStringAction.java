/*
 * Writes a fixed String into a Compose state when run. Every mode stores the same value; only the
 * return differs.
 */
package app.voice.ui;

import androidx.compose.runtime.MutableState;
import app.functions.Clock;

public final class SetStringAction implements Clock {
    public final int mode;
    public final String value;
    public final MutableState state;

    public SetStringAction(int mode, MutableState state, String value) {
        this.mode = mode;
        this.value = value;
        this.state = state;
    }

    @Override
    public final Object run() {
        // Modes 0 and 1 return Unit, and any other mode returns Boolean.TRUE.
        return switch (this.mode) {
            case 0 -> {
                // The value may be null, which clears the state.
                this.state.setValue(this.value);
                yield kotlin.Unit.INSTANCE;
            }
            case 1 -> {
                this.state.setValue(this.value);
                yield kotlin.Unit.INSTANCE;
            }
            default -> {
                this.state.setValue(this.value);
                yield Boolean.TRUE;
            }
        };
    }
}
