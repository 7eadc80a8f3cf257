package app.langid;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the caller's collections as given; the constructor stores references and builds nothing.
 */
public final class LanguageIndex {
    public static final Set reservedKeys = app.voice.C.L(new String[]{"identity", "language_zh", "arsc_locale",
            "name_source", "capitalization"});
    public final Object items;
    public final Object idToItem;
    public final Object tagToIndex;
    public final int defaultIndex;
    public final String[][] names;
    public final String[][] altNames;
    public final String[] scripts;
    public final String[] types;
    public final Set tagSet;

    public LanguageIndex(List items, Map idToItem, Map tagToIndex, int defaultIndex, String[][] names,
            String[][] altNames, String[] shortNames, String[] longNames, String[] scripts, String[] types,
            List entries, Set tagSet, Map aliases) {
        this.items = items;
        this.idToItem = idToItem;
        this.tagToIndex = tagToIndex;
        this.defaultIndex = defaultIndex;
        this.names = names;
        this.altNames = altNames;
        this.scripts = scripts;
        this.types = types;
        this.tagSet = tagSet;
    }

    // Looks up the tag, then the part before '-', else falls back to the default index
    public final int indexOf(String tag) {
        Object tagToIndex = this.tagToIndex;
        Integer index = (Integer) ((Map) tagToIndex).get(tag);
        if (index == null) {
            // The second lookup runs only when the exact tag was not found, so an exact entry
            // always wins.
            if (O1.l_2.o0(tag, '-')) {
                index = (Integer) ((Map) tagToIndex).get(O1.l_2.L0(tag, '-'));
            } else {
                index = null;
            }
        }
        if (index != null) {
            return index;
        }
        return defaultIndex;
    }

    /**
     * Returns null for an unknown id. A stored position outside items makes List.get throw
     * IndexOutOfBoundsException.
     */
    public final BreakRule getItem(int id) {
        Integer key = id;
        Number position = (Integer) ((Map) idToItem).get(key);
        if (position != null) {
            int intValue = position.intValue();
            return (BreakRule) ((List) items).get(intValue);
        }
        return null;
    }
}
