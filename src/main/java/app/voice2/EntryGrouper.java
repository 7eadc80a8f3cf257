/*
 * Builds lookup maps over a VoiceCatalogSnapshot's voices, chosen by the mode fixed at
 * construction. Mode 0 keys each voice by id, mode 1 by voiceKey, and any other mode groups voices
 * into lists per languageGroup. Every result is a LinkedHashMap, so iteration follows the
 * snapshot's voice order. Each get() call rebuilds a new map from source.voices, so results
 * reflect the voices at call time and are never shared between calls.
 */
package app.voice2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.voice.CollectionUtils;
import app.voice.VoiceUtilsKt;
import functions.Clock;

public final class EntryGrouper implements Clock {
    public final int mode;
    public final VoiceCatalogSnapshot source;

    public EntryGrouper(VoiceCatalogSnapshot source, int mode) {
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final Object get() {
        switch (mode) {
            case 0: {
            Iterable voices = source.voices;
            int size = VoiceUtilsKt.mapCapacity(
                    CollectionUtils.collectionSize(voices));
            // The capacity never drops below 16: a computed value of 4 becomes 16, while 40 stays
            // 40.
            int initialCapacity = size < 16 ? 16 : size;
            Map map = new LinkedHashMap(initialCapacity);
            for (Iterator iterator = voices.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                VoiceCatalogVoice voice = (VoiceCatalogVoice) next;
                // When two voices share an id, the later voice replaces the value, but
                // LinkedHashMap keeps that key at its first insertion position.
                map.put(voice.id, next);
            }
            return map;
        }
        case 1: {
            Iterable voices = source.voices;
            int size = VoiceUtilsKt.mapCapacity(CollectionUtils.collectionSize(voices));
            int initialCapacity = size < 16 ? 16 : size;
            Map map = new LinkedHashMap(initialCapacity);
            for (Iterator iterator = voices.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                VoiceCatalogVoice voice = (VoiceCatalogVoice) next;
                // Duplicate voiceKeys follow the same rule as ids: the last voice wins while the
                // key keeps its first position.
                map.put(voice.voiceKey, next);
            }
            return map;
        }
        default: {
            Iterable voices = source.voices;
            LinkedHashMap groups = new LinkedHashMap();
            for (Iterator iterator = voices.iterator(); iterator.hasNext();) {
                Object next = iterator.next();
                VoiceCatalogVoice voice = (VoiceCatalogVoice) next;
                // Get-or-create: the first voice of a group creates its list and later voices
                // append, so each list keeps snapshot order. A null languageGroup also works as a
                // key and gets its own group.
                Object group = groups.get(voice.languageGroup);
                if (group == null) {
                    group = new ArrayList();
                    groups.put(voice.languageGroup, group);
                }
                ((List) group).add(next);
            }
            return groups;
        }
        }
    }
}
