// Adapter: Kotlin stdlib collection builders (kotlin.collections.SetsKt) under their minified names.
package app.voice

object C {
    /** setOf(vararg elements). */
    @JvmStatic
    fun <T> L(elements: Array<out T>): Set<T> = setOf(*elements)
}
