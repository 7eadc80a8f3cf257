package N1

/** A click that launches an activity-result request; kind 3: the diagnostics log export, a new document by its file name. */
class LaunchAction(private val kind: Int, private val launcher: c.h_2) : G1.a_2<Any?> {
    override fun a(): Any? {
        launcher.launch("vocalizer-diagnostics.log")
        return Unit
    }
}
