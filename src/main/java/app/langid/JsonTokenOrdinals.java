/*
 * Builds a table, indexed by JsonToken ordinal, that gives 1 to 6 for the six value-start tokens
 * and 0 for the rest, such as END_OBJECT or NAME.
 */
package app.langid;

import android.util.JsonToken;

public abstract class JsonTokenOrdinals {
    public static final int[] $SwitchMap$android$util$JsonToken;

    static {
        int[] ordinals = new int[JsonToken.values().length];
        // A constant missing from the runtime enum throws NoSuchFieldError; it is caught so only
        // that entry stays 0.
        try {
            ordinals[JsonToken.BEGIN_OBJECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JsonToken.BEGIN_ARRAY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JsonToken.STRING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JsonToken.NUMBER.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JsonToken.BOOLEAN.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[JsonToken.NULL.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$android$util$JsonToken = ordinals;
    }
}
