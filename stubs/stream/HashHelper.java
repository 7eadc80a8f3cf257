// Adapter: the Kotlin compiler's data-class hashCode step under an invented name.
package stream;

public final class HashHelper {
    public static int combine(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }
}
