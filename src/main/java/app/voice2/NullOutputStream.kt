package app.voice2

import java.io.OutputStream

/** Discards everything written to it. */
class NullOutputStream : OutputStream() {
    override fun write(b: Int) {}
    /**
     * Overridden so bulk writes skip the base class's per-byte loop.
     */
    override fun write(data: ByteArray, off: Int, len: Int) {}
}
