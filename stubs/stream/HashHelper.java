// Adapter: the Kotlin compiler's data-class hashCode step under an invented name; also Compose's text
// toolbar MenuItemOption id (its ordinal: copy, paste, cut, select all).
package stream;

public final class HashHelper {
    public static int combine(int value, int hash, int multiplier) {
        return (hash + value) * multiplier;
    }

    public static int menuCode(int option) {
        return option;
    }
}
