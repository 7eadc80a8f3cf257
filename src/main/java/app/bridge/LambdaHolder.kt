package app.bridge

import kotlin.jvm.internal.Lambda

/** Holds a no-argument function as a [Lambda]. */
class LambdaHolder(clock: () -> Any?) {
    /**
     * The cast throws ClassCastException unless the function is a Kotlin Lambda subclass.
     */
    val function = clock as Lambda<*>
}
