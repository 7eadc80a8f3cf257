// Adapter: app.voice's VoiceUtilsKt facade under its minified name, with the members Java callers use
// (o: createFailure, the failed value of a Kotlin Result).
package app.voice;

public final class y_2 {
    private y_2() {}

    public static Object o(Throwable exception) {
        return new t1.h_2(exception);
    }
}
