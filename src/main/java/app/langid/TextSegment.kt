/*
 * Carries a span of text with its label, spacing, pause, group, emphasis, priority and order;
 * every property is read-only.
 */
package app.langid

public class TextSegment(
    public val text: String,
    public val label: String?,
    public val spaceBefore: Boolean,
    public val pauseAfter: Boolean,
    public val group: ScriptKind,
    public val emphasis: Boolean,
    public val priority: Int,
    public val order: Int,
    public val isFinal: Boolean = false,
    public val tag: String? = null,
    public val note: String? = null,
) {
    /**
     * Shows only the label and the length, never the text itself.
     */
    override fun toString(): String = "Segment{$label, ${text.length} chars}"
}
