/*
 * Writes a marker file into an imported voice pack's folder to record its source. The source name
 * is always written in lowercase, while packageId and catalogQualityId are added only when
 * non-blank, after HdrPackageParser.sanitizePropertyValue.
 */
package app.voice2

import scrolling.HdrPackageParser
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Locale

data class VoicePackImportContext(val source: UpdateSource, val packageId: String, val catalogQualityId: String) {
    fun writeImportMarker(destinationDirectory: File) {
        // A missing destination, or one that is not a folder, gets no marker and no error.
        if (!destinationDirectory.isDirectory) {
            return;
        }

        val builder = StringBuilder();
        // Locale.ROOT keeps the lowercase value the same whatever the device locale is.
        builder.appendLine("source=" + source.name.lowercase(Locale.ROOT));

        if (!packageId.isBlank()) {
            builder.appendLine("packageId=" + HdrPackageParser.sanitizePropertyValue(packageId));
        }

        if (!catalogQualityId.isBlank()) {
            builder.appendLine("catalogQualityId=" + HdrPackageParser.sanitizePropertyValue(catalogQualityId));
        }

        // Failures to write the marker are ignored.
        runCatching { Files.write(File(destinationDirectory, ".vocalizer-import-source").toPath(), builder.toString().toByteArray(StandardCharsets.UTF_8)); };
    }
}
