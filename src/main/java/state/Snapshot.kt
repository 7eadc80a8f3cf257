package state

/** The screen state a ViewController dispatches an action on. */
interface Snapshot
