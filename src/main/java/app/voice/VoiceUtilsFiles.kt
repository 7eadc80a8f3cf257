// The voice-pack file removal of VoiceUtilsKt, which VocalizerApp calls. All parts make one class,
// VoiceUtilsKt.
@file:JvmName("VoiceUtilsKt")
@file:JvmMultifileClass

package app.voice

import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import tts.vocalizer.VocalizerApp

@Throws(IOException::class)
fun deleteRecursively(path: Path) {
    if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
        Files.newDirectoryStream(path).use { stream ->
            val names = VocalizerApp.names
            val iterator = stream.iterator()
            while (iterator.hasNext()) {
                deleteRecursively(iterator.next())
            }
        }
    }
    Files.deleteIfExists(path)
}
