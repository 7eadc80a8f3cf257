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
    // Code point -> column of the symbol in items and in the name tables
    public final Map<Integer, Integer> columnByCodePoint;
    public final Object tagToIndex;
    public final int defaultIndex;
    // Symbol names by language row and symbol column; domainDictionaries holds the regional ones
    public final String[][] loadedWordEntries;
    public final String[][] domainDictionaries;
    // Per language row: the filler that stands for a run of wide marks, and the one for other marks
    public final String[] fillerBySlot;
    public final String[] codepointTypeByLangTag;
    public final String[] scripts;
    public final String[] types;
    public final Set<Integer> markSet;

    public LanguageIndex(List<BreakRule> items, Map<Integer, Integer> idToItem, Map<String, Integer> tagToIndex, int defaultIndex, String[][] names,
            String[][] altNames, String[] shortNames, String[] longNames, String[] scripts, String[] types,
            List<Object> entries, Set<Integer> tagSet, Map<String, String> aliases) {
        this.items = items;
        this.columnByCodePoint = idToItem;
        this.tagToIndex = tagToIndex;
        this.defaultIndex = defaultIndex;
        this.loadedWordEntries = names;
        this.domainDictionaries = altNames;
        this.fillerBySlot = longNames;
        this.codepointTypeByLangTag = shortNames;
        this.scripts = scripts;
        this.types = types;
        this.markSet = tagSet;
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
    public final BreakRule itemForId(int id) {
        Integer key = id;
        Number position = (Integer) ((Map) columnByCodePoint).get(key);
        if (position != null) {
            int intValue = position.intValue();
            return (BreakRule) ((List) items).get(intValue);
        }
        return null;
    }
}
