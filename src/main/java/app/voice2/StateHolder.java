/*
 * Mutable enabled flag that starts true, paired with a CancellationToken created fresh for each
 * instance.
 */
package app.voice2;

import app.download.CancellationToken;

public final class StateHolder {
    public boolean enabled;
    public final CancellationToken lock;

    public StateHolder() {
        this.lock = new CancellationToken();
        this.enabled = true;
    }
}
