package app.voice.ui

/**
 * The accessibility actions of an expandable section ([SectionActionHandler]): kind 0 toggles
 * [expanded], kind 1 expands it.
 */
class ExpandToggleAction(private val children: List<*>, private val expanded: H.b0_2, private val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean {
        expanded.value = kind == 1 || !(expanded.value as Boolean)
        return true
    }
}
