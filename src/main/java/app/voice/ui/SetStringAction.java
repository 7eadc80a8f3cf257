package app.voice.ui;

import app.functions.Clock;

/**
 * Stores value in state. All modes do this; only modes other than 0 and 1 return Boolean.TRUE.
 */
public final class SetStringAction implements Clock {
    public final int mode;
    public final String value;
    public final H.b0_2 state;

    public SetStringAction(int mode, H.b0_2 state, String value) {
        this.mode = mode;
        this.value = value;
        this.state = state;
    }

    @Override
    public final Object run() {
        return switch (this.mode) {
            case 0 -> {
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
