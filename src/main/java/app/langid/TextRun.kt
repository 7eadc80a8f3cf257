package app.langid

/**
 * A range of the text being segmented, with the label and flags the segmenter's passes give it.
 */
class TextRun(val start: Int, val end: Int, var label: String?, val forced: Boolean, var explicit: Boolean) {
    var strong = false
    var hint: String? = null
    var reserved = false
    var numeric = false
    var scriptLocked = false
    var fixedLanguage: String? = null
    var flagged = false
}
