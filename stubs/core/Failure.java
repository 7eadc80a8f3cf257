package core;

/** Adapter: the failed value of a Kotlin Result (kotlin.Result.Failure), as compiled project classes test for it. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
