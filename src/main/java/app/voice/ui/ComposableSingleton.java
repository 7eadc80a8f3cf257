/*
 * Builds one a_2 at class initialization from a fixed int key and CancelToken.variant2.
 */
package app.voice.ui;

import P.a_2;

public abstract class ComposableSingleton {
    public static final a_2 cachedLambda;

    static {
        CancelToken cancelToken = CancelToken.variant2;
        cachedLambda = new a_2(-2135466679, cancelToken, false);
    }
}
