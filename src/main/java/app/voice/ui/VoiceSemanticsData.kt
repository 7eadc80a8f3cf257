package app.voice.ui

/** The accessibility texts of a voice, as the settings screen's semantics selectors read them. */
data class VoiceSemanticsData(
    val label: String,
    val description: String,
    val hint: String,
    val tooltip: String,
    val contentDesc: String,
    val stateText: String,
)
