package util;

/** Adapter: the toString and hashCode steps of Kotlin data classes, under the name compiled project classes call. */
public final class Formatting {
    private Formatting() {}

    /** Appends the last field and the closing character. */
    public static String finish(StringBuilder text, int value, char end) {
        return text.append(value).append(end).toString();
    }

    /** One step of a data-class hash: (hash + hash of value) * factor. */
    public static int hashStep(int hash, int factor, long value) {
        return (hash + Long.hashCode(value)) * factor;
    }
}
