/*
 * i rebuilds the body through c for the given continuation, then runs j on that copy with Unit;
 * every copy made by c keeps the same app, so repeated runs all load from one instance.
 */
package app.voice.ui;

import tts.vocalizer.VocalizerApp;

/**
 * Coroutine body whose result is whatever app.load() returns.
 */
public final class AppStateLoader extends z1.i_2 implements G1.e_2 {

    public final VocalizerApp app;

    public AppStateLoader(VocalizerApp vocalizerApp, x1.c_2 continuation) {
        super(2, continuation);
        this.app = vocalizerApp;
    }

    @Override
    public final x1.c_2 c(Object obj, x1.c_2 continuation) {
        return new AppStateLoader(this.app, continuation);
    }

    @Override
    public final Object i(Object obj, Object obj2) {
        return ((AppStateLoader) c((P1.w_2) obj, (x1.c_2) obj2)).j(kotlin.Unit.INSTANCE);
    }

    @Override
    public final Object j(Object obj) {
        // N is called on the incoming result before anything else, as in the other j bodies here.
        u1.y_2.N(obj);
        return this.app.load();
    }
}
