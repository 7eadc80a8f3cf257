// Adapter: androidx.emoji2.text.flatbuffer.MetadataList under a minified name: g the buffer, d the root
// table position, e and f the vtable's start and size; list is the library's table at that position.
package i1

import androidx.emoji2.text.flatbuffer.MetadataList
import java.nio.ByteBuffer

class b_2 {
    var g: ByteBuffer? = null
    var d = 0
    var e = 0
    var f = 0

    val list: MetadataList get() = MetadataList().apply { __init(d, g) }
}
