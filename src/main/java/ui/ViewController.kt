package ui

import input.Action
import state.Snapshot

/** Turns an action on a screen state into the next state (CatalogImportTask's second kind). */
fun interface ViewController {
    fun dispatch(action: Action, snapshot: Snapshot): Any
}
