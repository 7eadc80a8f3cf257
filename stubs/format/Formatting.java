// Adapter: the Kotlin compiler's data-class toString helper under an invented name.
package format;

public final class Formatting {
    public static String appendField(StringBuilder builder, int value, char end) {
        return builder.append(value).append(end).toString();
    }
}
