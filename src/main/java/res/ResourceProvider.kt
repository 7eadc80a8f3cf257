package res

import java.io.InputStream

/** Opens a named resource, or gives null when there is none. */
fun interface ResourceProvider {
    fun open(name: String): InputStream?
}
