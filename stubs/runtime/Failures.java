package runtime;

import core.Failure;

/** Adapter: kotlin.ResultKt.createFailure under the name compiled project classes call. */
public final class Failures {
    private Failures() {}

    public static Object create(Throwable exception) {
        return new Failure(exception);
    }
}
