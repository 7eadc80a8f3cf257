// Adapter: the Kotlin compiler's outlined string template ("$first$a$second$b") under a minified name.
package x

object I_2 {
    @JvmStatic fun a(a: Int, b: Int, first: String, second: String): String = first + a + second + b
}
