/*
 * Casts the argument to VoiceEntry and returns, as a Boolean, whether the captured entries list
 * contains it by equals.
 */
package app.tts.service

import tts.vocalizer.VocalizerApp
import tts.vocalizer.voice.VoiceEntry

class EntryMembershipPredicate(val kind: Int, val entries: ArrayList<VoiceEntry>) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val entry = p1 as VoiceEntry
        val bundledPacks = VocalizerApp.BUNDLED_PACKS
        return this.entries.contains(entry)
    }
}
