package focus

/** A hook that the idle stopper (app.pcm.SynthesisSession) runs when the service turns busy or idle. */
fun interface FocusActionDispatcher {
    fun dispatch()
}
