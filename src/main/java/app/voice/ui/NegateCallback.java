/*
 * Runs a boolean callback with the inverse of a stored value, as in a toggle.
 */
package app.voice.ui;

import kotlin.jvm.functions.Function1;
import app.functions.Clock;

public final class NegateCallback implements Clock {
    public final Function1 callback;
    public final boolean value;

    public NegateCallback(Function1 callback, boolean value) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public final Object run() {
        // For example, stored true calls the callback with false. The stored value never changes,
        // so repeated runs pass the same argument.
        this.callback.invoke(!this.value);
        return Boolean.TRUE;
    }
}
