/*
 * Action that releases a SynthesisSession only if it is still current. Under the session's monitor
 * it checks that the session is not cancelled and that its generation still equals the value
 * captured at construction; only then is pendingRequest cleared. stopHandler is dispatched
 * afterwards, outside the lock.
 */
package app.pcm;

import callbacks.Action;
import kotlin.Unit;

public final class SessionReleaseTask implements Action {

    public final long generation;

    public final SynthesisSession session;

    public SessionReleaseTask(SynthesisSession synthesisSession, long generation) {
        this.session = synthesisSession;
        this.generation = generation;
    }

    @Override
    public final Object invoke() {
        boolean shouldStop;
        SynthesisSession session = this.session;
        long expected = this.generation;
        synchronized (session) {
            // A newer generation means the session was reused after this task was scheduled, so a
            // stale task leaves it alone.
            shouldStop = !session.cancelled && session.generation == expected;
            if (shouldStop) {
                session.pendingRequest = null;
            }
        }
        if (shouldStop) {
            session.stopHandler.dispatch();
        }
        return Unit.INSTANCE;
    }
}
