/*
 * Wraps VocalizerApp.load() in a callable object. i builds a fresh instance through c, keeping
 * only the continuation, then runs j with Unit; j's result is whatever load() returns.
 */
package app.voice.ui;

import tts.vocalizer.VocalizerApp;

public final class AppLoadCoroutine extends z1.i_2 implements G1.e_2 {
    public final VocalizerApp app;

    public AppLoadCoroutine(VocalizerApp app, x1.c_2 continuation) {
        super(2, continuation);
        this.app = app;
    }

    @Override
    public final x1.c_2 c(Object what, x1.c_2 continuation) {
        return new AppLoadCoroutine(app, continuation);
    }

    @Override
    public final Object i(Object p1, Object p2) {
        // The object in p1 is cast and then dropped by c; only p2 is kept.
        return ((AppLoadCoroutine) c((P1.w_2) p1, (x1.c_2) p2)).j(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object j(Object obj) {
        // Rethrows a failed result before running the app's loader.
        u1.y_2.N(obj);
        return app.load();
    }
}
