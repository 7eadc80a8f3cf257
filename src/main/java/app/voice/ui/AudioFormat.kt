package app.voice.ui

/** The audio formats that [LanguageFinder] looks up by id; MP3 is its fallback. */
enum class AudioFormat(val id: String) {
    MP3("mp3"),
}
