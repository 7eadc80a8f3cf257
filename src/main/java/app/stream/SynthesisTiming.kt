package app.stream

import app.download.NanoTimeFunction

/** Times the voice load of one legacy request for its result log line. */
class SynthesisTiming {
    val clock: () -> Any? = NanoTimeFunction
    @Volatile var loadStartNanos = 0L
    /** Long.MIN_VALUE while a load runs. */
    @Volatile var loadEndNanos = 0L

    fun endVoiceLoad() {
        loadEndNanos = (clock() as Number).toLong()
    }

    /** "voiceLoadMs=N" when the request loaded a voice, else null. */
    fun summary(): String? =
        if (loadStartNanos == 0L || loadEndNanos == Long.MIN_VALUE) null
        else "voiceLoadMs=${(loadEndNanos - loadStartNanos) / 1_000_000L}"
}
