// Adapter: the Kotlin compiler's outlined string templates under an invented readable name.
package text;

public final class Strings {
    private Strings() {}

    /** first + a + second + b. */
    public static String format(int a, int b, String first, String second) {
        return first + a + second + b;
    }

    /** prefix + value. */
    public static String appendNumber(int value, String prefix) {
        return prefix + value;
    }
}
