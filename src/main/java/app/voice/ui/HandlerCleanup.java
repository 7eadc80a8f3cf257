/*
 * Holds the four objects needed for teardown. In a(), Handler.removeCallbacks drops queued posts
 * of runnable, and then observer is passed to lifecycle.c().f.
 */
package app.voice.ui;

import android.os.Handler;
import androidx.lifecycle.s_2;
import app.tts.service.StartupTask;
import b.g_2;

/**
 * On dispose, cancels the pending task and detaches the observer from the lifecycle.
 */
public final class HandlerCleanup implements H.G_2 {
    public final Handler handler;
    public final StartupTask runnable;
    public final g_2 observer;
    public final s_2 lifecycle;

    public HandlerCleanup(Handler handler, StartupTask runnable, s_2 lifecycle, g_2 observer) {
        this.handler = handler;
        this.runnable = runnable;
        this.lifecycle = lifecycle;
        this.observer = observer;
    }

    @Override
    public final void a() {
        // Has no effect when runnable is not queued.
        handler.removeCallbacks(runnable);
        lifecycle.c().f(observer);
    }
}
