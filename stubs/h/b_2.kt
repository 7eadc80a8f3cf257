// Adapter: Kotlin stdlib helpers merged under a minified name: listOf(x) (J), a list builder's build (m),
// and the failed require/check (e0, g0).
package h

object b_2 {
    @JvmStatic fun <T> J(value: T): List<T> = listOf(value)

    @JvmStatic fun m(builder: MutableList<Any?>): List<Any?> = builder.toList()

    @JvmStatic fun e0(message: String): Nothing = throw IllegalArgumentException(message)

    @JvmStatic fun g0(message: String): Nothing = throw IllegalStateException(message)
}
