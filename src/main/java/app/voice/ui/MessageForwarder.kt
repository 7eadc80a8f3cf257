package app.voice.ui

/**
 * Forwards every message unchanged to target; both branches of the kind check make the same call.
 */
class MessageForwarder(private val target: (String) -> Unit, private val kind: Int) : (String) -> Unit {
    override fun invoke(message: String) {
        when (kind) {
            0 -> target(message)
            else -> target(message)
        }
    }
}
