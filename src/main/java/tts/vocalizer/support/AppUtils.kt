package tts.vocalizer.support

import java.io.File

/** Helpers the project's classes call under one name. */
object AppUtils {
    /**
     * The header text a pack's engine reads, while the pack directory [dirPath] is still there;
     * null once it has gone.
     */
    @JvmStatic
    fun insertHeaderFile(text: String, dirPath: String): String? = text.takeIf { File(dirPath).isDirectory }
}
