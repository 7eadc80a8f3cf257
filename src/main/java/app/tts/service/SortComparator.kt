/*
 * A comparator whose ordering is chosen by kind. Most kinds ask a delegate comparator first and
 * use a field only to break ties. Kinds 4, 6 and 8 nest another SortComparator, so instances chain
 * into multi-key orders.
 */
package app.tts.service

import app.dictionary.IndexedEntry
import app.dictionary.UserDictionaryEntry
import app.voice.ui.VoiceEntryComparator
import app.voice.ui.voiceDisplayName
import java.io.File
import scrolling.HdrPackageParser
import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

class SortComparator(val kind: Int, val delegate: Any?) : Comparator<Any?> {
    /**
     * Wraps any comparator as kind 3, which breaks ties by comparing the c fields with s0.D_2.O.
     */
    constructor(delegate: Comparator<Any?>) : this(3, delegate)

    override fun compare(o1: Any?, o2: Any?): Int = when (this.kind) {
        // The arguments are swapped, so larger directories sort first; each size is computed with
        // a fresh HashSet.
        0 -> compareValues(VocalizerApp.`directorySize`(o2 as File, HashSet()), VocalizerApp.`directorySize`(o1 as File, HashSet()))
        1 -> (delegate as Comparator<Any?>).compare(o1, o2).let { if (it == 0) compareValues((o1 as IndexedEntry).index, (o2 as IndexedEntry).index) else it }
        2 -> (delegate as Comparator<Any?>).compare(o1, o2).let { if (it == 0) compareValues((o1 as UserDictionaryEntry).id, (o2 as UserDictionaryEntry).id) else it }
        3 -> (delegate as Comparator<Any?>).compare(o1, o2).let { if (it == 0) s0.D_2.O.compare((o1 as z0.o_2).c, (o2 as z0.o_2).c) else it }
        4 -> (this.delegate as SortComparator).compare(o1, o2).let { if (it == 0) compareValues((o1 as z0.o_2).g, (o2 as z0.o_2).g) else it }
        5 -> (this.delegate as VoiceEntryComparator).compare(o1, o2).let { if (it == 0) compareValues((o1 as VoiceEntry).`voiceDisplayName`(), (o2 as VoiceEntry).`voiceDisplayName`()) else it }
        6 -> (this.delegate as SortComparator).compare(o1, o2).let { if (it == 0) compareValues((o1 as VoiceEntry).id, (o2 as VoiceEntry).id) else it }
        // Files are ordered by the delegate's hdrFileOrder value alone, with no tiebreak.
        7 -> (this.delegate as HdrPackageParser).`hdrFileOrder`(o1 as File).let { compareValues(it, (this.delegate as HdrPackageParser).`hdrFileOrder`(o2 as File)) }
        // Kind 8 breaks ties by absolute path. Any other kind compares paths relative to the
        // delegate directory, and relativeTo throws when the two files have different roots.
        8 -> (this.delegate as SortComparator).compare(o1, o2).let { if (it == 0) compareValues((o1 as File).absolutePath, (o2 as File).absolutePath) else it }
        else -> compareValues((o1 as File).relativeTo(this.delegate as File).path, (o2 as File).relativeTo(this.delegate as File).path)
    }
}
