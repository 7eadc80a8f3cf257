package storage

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import tts.vocalizer.voice.VoiceEntry

/**
 * The registered voices, kept in one file across starts, or (built from a list) the pack keys
 * that existed before an import, which that import must never roll back.
 */
class VoiceRegistry private constructor(private val file: File?, val names: Set<String>) {
    constructor(file: File) : this(file, emptySet())
    constructor(names: List<String>) : this(null, names.toSet())

    /** The saved voices; none when nothing was saved yet. */
    @Throws(IOException::class)
    fun entries(): List<VoiceEntry> {
        val source = file ?: return emptyList()
        if (!source.isFile) return emptyList()
        DataInputStream(source.inputStream().buffered()).use { input ->
            if (input.readInt() != MAGIC) throw IOException("Not a voice registry: $source")
            return List(input.readInt()) {
                VoiceEntry(
                    input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                    input.readUTF(), input.readUTF(), input.readInt(), input.readInt(), input.readUTF(),
                )
            }
        }
    }

    /** Writes a temporary file and moves it over the old one, so a failed save keeps the old list. */
    @Throws(IOException::class)
    fun save(voices: List<VoiceEntry>) {
        val target = file ?: return
        target.parentFile?.mkdirs()
        val temporary = File(target.path + ".tmp")
        DataOutputStream(temporary.outputStream().buffered()).use { output ->
            output.writeInt(MAGIC)
            output.writeInt(voices.size)
            for (voice in voices) {
                for (text in arrayOf(voice.id, voice.lang3, voice.country3, voice.variant, voice.bridge, voice.tag, voice.model)) {
                    output.writeUTF(text)
                }
                output.writeInt(voice.sampleRate)
                output.writeInt(voice.priority)
                output.writeUTF(voice.tier)
            }
        }
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private companion object {
        const val MAGIC = 0x56524731 // "VRG1"
    }
}
