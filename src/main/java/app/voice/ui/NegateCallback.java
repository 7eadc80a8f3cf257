package app.voice.ui;

import app.functions.Clock;
import app.functions.OneArgFunction;

/**
 * Calls callback with the inverse of value and always returns Boolean.TRUE.
 */
public final class NegateCallback implements Clock {
    public final OneArgFunction callback;
    public final boolean value;

    public NegateCallback(OneArgFunction callback, boolean value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object run() {
        this.callback.invoke(!this.value);
        return Boolean.TRUE;
    }
}
