/*
 * Selects files by mode: 0 accepts tts-segment-*.pcm files, 1 accepts leftover .download files,
 * and any other value accepts directories holding both .ready and .bridge files.
 */
package app.pcm

import java.io.File
import java.io.FileFilter

internal class ModeFileFilter(private val mode: Int) : FileFilter {
    /**
     * For mode 1, the catalog exclusion needs exactly 64 lowercase hex digits, so an uppercase
     * hash name is still accepted.
     */
    override fun accept(file: File): Boolean = when (mode) {
        MODE_SEGMENT -> file.isFile && file.name.startsWith(SEGMENT_PREFIX) && file.name.endsWith(SEGMENT_SUFFIX)
        // Leftover downloads, except catalog downloads named by their hash
        MODE_ARCHIVE -> file.isFile && file.name.endsWith(".download") && !file.name.matches(Regex("catalog-[a-f0-9]{64}\\.download"))
        else -> file.isDirectory && File(file, READY_FILE).isFile && File(file, BRIDGE_FILE).isFile
    }

    private companion object {
        const val MODE_SEGMENT = 0
        const val MODE_ARCHIVE = 1
        const val SEGMENT_PREFIX = "tts-segment-"
        const val SEGMENT_SUFFIX = ".pcm"
        const val READY_FILE = ".ready"
        const val BRIDGE_FILE = ".bridge"
    }
}
