package util;

/** Adapter: kotlin.ranges' Int.coerceIn under an invented name. */
public final class NumberUtils {
    private NumberUtils() {}

    public static int coerceIn(int value, int min, int max) {
        return kotlin.ranges.RangesKt.coerceIn(value, min, max);
    }
}
