// Adapter: kotlin.text.Charsets under a minified name; only the members the project reads.
package O1

import java.nio.charset.Charset

object a_2 {
    @JvmField val b: Charset = Charsets.US_ASCII
    @JvmField val c: Charset = Charsets.UTF_8
}
