package app.probe

import tts.vocalizer.voice.VoiceEntry

/** What probing a batch of packs gave: the voices found, and one line per pack that failed. */
class ProbeResults(
    val voices: ArrayList<VoiceEntry> = ArrayList(),
    val failures: ArrayList<String> = ArrayList(),
)
