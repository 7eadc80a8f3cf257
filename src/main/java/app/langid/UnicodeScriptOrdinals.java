/*
 * Builds a lookup, indexed by Character.UnicodeScript ordinal, that numbers eighteen scripts 1 to
 * 18 in a fixed order from LATIN to HANGUL; every other script, such as HAN, keeps 0. Callers
 * index the array with a script's ordinal to get that small number, e.g. ARABIC gives 3.
 */
package app.langid;

public abstract class UnicodeScriptOrdinals {
    public static final int[] $SwitchMap$java$lang$Character$UnicodeScript;

    static {
        // Sized from values() at runtime so any ordinal the running JVM can produce is a valid
        // index, even if the enum gains constants.
        int[] ordinals = new int[Character.UnicodeScript.values().length];
        // Each assignment sits in its own try so a script constant absent from the running
        // platform throws NoSuchFieldError, is caught, and only that entry stays 0 while the rest
        // still fill.
        try {
            ordinals[Character.UnicodeScript.LATIN.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.CYRILLIC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.ARABIC.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.DEVANAGARI.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.BENGALI.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.GUJARATI.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.GURMUKHI.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.KANNADA.ordinal()] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.MALAYALAM.ordinal()] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.TAMIL.ordinal()] = 10;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.TELUGU.ordinal()] = 11;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.GREEK.ordinal()] = 12;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.HEBREW.ordinal()] = 13;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.ARMENIAN.ordinal()] = 14;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.GEORGIAN.ordinal()] = 15;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.KHMER.ordinal()] = 16;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.THAI.ordinal()] = 17;
        } catch (NoSuchFieldError e) {}
        try {
            ordinals[Character.UnicodeScript.HANGUL.ordinal()] = 18;
        } catch (NoSuchFieldError e) {}
        // Published only after all eighteen tries finish, so the static field never points at a
        // half-filled array.
        $SwitchMap$java$lang$Character$UnicodeScript = ordinals;
    }
}
