/*
 * Finds voice packs on disk, unpacks voice payloads from MSI and CAB archives into a zip, and
 * builds per-voice engine directories under `.engine`. `discoverVoices` is the central path: it
 * parses HDR metadata through `HdrPackageParser` and picks each voice's data and text resources.
 * It copies them into `.engine/<id>-<generation>`, where the generation is a SHA-256 of its
 * inputs, and writes the header under a bridge-specific name plus `.bridge`, `.bridge-pinned` and
 * `.ready` markers. `applyBridgeLayout`, `repairBridge`, `downgradeBet3Bridge` and
 * `repairInstalledBridges` later move the header between `broker.hdr` and `pipeline.hdr` to match
 * those markers. MSI extraction copies the input to a temp file, finds embedded CAB streams with
 * POI and unpacks each one through `extractCabToZip`; one shared name set keeps the zip entry
 * names unique.
 */
package app.voice2

import app.collection.KeyView
import app.util.FileDiff
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Collections
import java.util.Locale
import java.util.logging.Logger
import java.util.zip.Inflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.poi.poifs.filesystem.DirectoryEntry
import org.apache.poi.poifs.filesystem.DocumentEntry
import org.apache.poi.poifs.filesystem.DocumentInputStream
import org.apache.poi.poifs.filesystem.POIFSFileSystem
import org.xmlpull.v1.XmlPullParser
import scrolling.HdrPackageParser
import tts.vocalizer.voice.VoiceEntry

object VoicePackUtils {
@JvmField
val OLE2_SIGNATURE = byteArrayOf(0xd0.toByte(), 0xcf.toByte(), 0x11, 0xe0.toByte(), 0xa1.toByte(), 0xb1.toByte(), 0x1a, 0xe1.toByte())

/**
 * Deletes each listed file whose lower-cased name is not a header, manifest, pipeline or marker
 * name, then prunes empty directories under `file`. `.dat` files are not on the keep list, so
 * `discoverVoices` calls this only on paths where the engine directories already hold the copied
 * data.
 */
fun deleteUnneededFiles(file: File, list: ArrayList<File>) {
    list.forEach { file2 ->
        val lowerCase = file2.name.lowercase(Locale.ROOT)
        val keep = (lowerCase == "broker.hdr"
                || lowerCase == "broker.hdr.asset"
                || lowerCase == "pipeline.jet"
                || lowerCase.endsWith(".hdr")
                || lowerCase.endsWith(".hdr.asset")
                || lowerCase.endsWith("_hdr")
                || lowerCase == "manifest.ini"
                || lowerCase == ".vocalizer-import-source".lowercase(Locale.ROOT)
                || lowerCase == "info.plist"
                || lowerCase == "voice_format_version.plist")
        if (!keep) {
            // Delete failures are swallowed one file at a time, so one locked file does not stop
            // the rest of the list.
            runCatching { Files.deleteIfExists(file2.toPath()) }
        }
    }
    deleteEmptyDirs(file)
}

/**
 * Works depth first: children are pruned before their parent is checked, so a chain of nested
 * empty directories collapses in one call. `.engine` is never entered or removed, and `file`
 * itself is never deleted. The call returns at once if `file` cannot be listed.
 */
fun deleteEmptyDirs(file: File) {
    for (file2 in file.listFiles() ?: return) {
        if (file2.isDirectory && file2.name != ".engine") {
            deleteEmptyDirs(file2)
            // An unlistable child counts as empty here; if it still holds entries,
            // `deleteIfExists` fails and the failure is swallowed.
            if ((file2.listFiles() ?: emptyArray()).isEmpty()) {
                runCatching { Files.deleteIfExists(file2.toPath()) }
            }
        }
    }
}

/**
 * Reads bytes up to a NUL terminator, which is consumed but not included in the result; reaching
 * the end of the file first throws `EOFException` from `readUnsignedByte`.
 */
fun RandomAccessFile.readCString(): String {
    val output = ByteArrayOutputStream()
    while (true) {
        val value = readUnsignedByte()
        if (value == 0) {
            break
        }
        output.write(value)
    }
    return output.toString(O1.a_2.c.name())
}

/**
 * Little-endian 16-bit read: bytes 0x34 then 0x12 give 0x1234, which is 4660.
 */
fun RandomAccessFile.readUShort(): Int {
    val first = readUnsignedByte()
    val second = readUnsignedByte()
    return first or (second shl 8)
}

/**
 * Little-endian 32-bit read into a Long, so values of 2^31 and above stay positive: bytes FF FF FF
 * FF give 4294967295.
 */
fun RandomAccessFile.readUInt(): Long {
    val b0 = readUnsignedByte()
    val b1 = readUnsignedByte()
    val b2 = readUnsignedByte()
    val b3 = readUnsignedByte()
    return b0.toLong() or (b1.toLong() shl 8) or (b2.toLong() shl 16) or (b3.toLong() shl 24)
}

/**
 * Restores the pinned bridge when `.bridge` disagrees with it. Only the trimmed first line of
 * `.bridge-pinned` counts, and it must be one of the four known names; a missing `.bridge` also
 * means no change. `applyBridgeLayout` moves files only for `cf` and `legacy`, so a `vex` or
 * `vauto` pin only rewrites the `.bridge` text.
 */
fun repairBridge(file: File) {
    val pinned = runCatching { File(file, ".bridge-pinned").readLines().firstOrNull()?.trim() }.getOrNull()
        ?.takeIf { it == "legacy" || it == "cf" || it == "vex" || it == "vauto" } ?: return
    val current = runCatching { File(file, ".bridge").readText().trim() }.getOrNull()
    if (current != null && current != pinned) {
        applyBridgeLayout(file, pinned)
        // The marker is written after the layout move, so if the move throws, `.bridge` keeps its
        // old value and the next call tries again.
        Files.write(File(file, ".bridge").toPath(), pinned.toByteArray(StandardCharsets.US_ASCII))
    }
}

/** Switches an unpinned BET3 installation that is marked as CF back to the legacy bridge; returns "legacy" on success. */
fun downgradeBet3Bridge(directory: File): String? {
    val bridgeFile = File(directory, ".bridge")
    val current = runCatching { bridgeFile.readText().trim() }.getOrNull()
    // A `.bridge-pinned` with a valid first line blocks the downgrade even when the metadata says
    // BET3.
    if (current == "cf" && !hasPinnedBridge(directory)) {
        val metadata = runCatching { HdrPackageParser.getFirstHdr(directory, null) }.getOrNull()
        if (metadata != null && isBet3Entry(metadata) && !metadata.isLegacyRelease()) {
            // Any exception from the move or the marker write is swallowed and reported as null,
            // the same result as when nothing needed changing.
            return runCatching {
                applyBridgeLayout(directory, "legacy")
                Files.write(bridgeFile.toPath(), "legacy".toByteArray(StandardCharsets.US_ASCII))
                "legacy"
            }.getOrNull()
        }
    }
    return null
}

/**
 * Parses a Microsoft Cabinet file in the standard CAB layout and decompresses each folder's chain
 * of data blocks into a temp file. It then copies that folder's payload files into zip entries.
 * Entry names are sanitized and made unique against `usedNames`, which is shared across calls.
 */
fun extractCabToZip(cab: File, zip: ZipOutputStream, usedNames: HashSet<String>) {
    RandomAccessFile(cab, "r").use { file ->
        val magic = ByteArray(4)
        file.readFully(magic)
        if (String(magic, O1.a_2.b) != "MSCF") throw IOException("不是有效的 CAB 文件")
        // Skips the first reserved field; the next read is the cabinet size, which is read and
        // dropped, and the skip after it passes the second reserved field.
        file.skipFully(4)
        file.readUInt()
        file.skipFully(4)
        // This is the offset of the first file record; it is used later for a direct seek.
        val filesOffset = file.readUInt()
        file.skipFully(4)
        // The version minor and major bytes are read and ignored.
        file.readUnsignedByte()
        file.readUnsignedByte()
        val folderCount = file.readUShort()
        val fileCount = file.readUShort()
        val flags = file.readUShort()
        // The set ID and the cabinet index within the set are read and ignored.
        file.readUShort()
        file.readUShort()
        var folderReserve = 0
        var dataReserve = 0
        // Flag 0x0004 means the header carries reserve sizes: cabinet reserve (2 bytes),
        // per-folder reserve (1) and per-data-block reserve (1). For example, a data reserve of 8
        // makes every block header below skip 8 extra bytes.
        if (flags and 0x0004 != 0) {
            val cabinetReserve = file.readUShort()
            folderReserve = file.readUnsignedByte()
            dataReserve = file.readUnsignedByte()
            if (cabinetReserve > 0) file.skipFully(cabinetReserve.toLong())
        }
        // Flags 0x0001 and 0x0002 add the names and disks of the previous and next cabinets in a
        // set. They are read and discarded, so only data in this cabinet is extracted.
        if (flags and 0x0001 != 0) {
            file.readCString(); file.readCString()
        }
        if (flags and 0x0002 != 0) {
            file.readCString(); file.readCString()
        }
        val folders = ArrayList<CabFolder>(folderCount)
        // Each folder record gives the offset of its first data block, its block count and its
        // compression word, followed by optional reserve bytes.
        repeat(folderCount) {
            val offset = file.readUInt()
            val blockCount = file.readUShort()
            val compression = file.readUShort()
            folders.add(CabFolder(blockCount, compression, offset))
            if (folderReserve > 0) file.skipFully(folderReserve.toLong())
        }
        // Seeks straight to the file table, because reserve areas may lie between the folder
        // records and the file table.
        file.seek(filesOffset)
        val records = ArrayList<CabFile>(fileCount)
        repeat(fileCount) {
            val size = file.readUInt()
            val offset = file.readUInt()
            val index = file.readUShort()
            // Kotlin evaluates arguments left to right, so the three `readUShort` calls read the
            // date, time and attribute words in order before the name string is read.
            records.add(CabFile(size, offset, index, file.readUShort(), file.readUShort(), file.readUShort(), file.readCString()))
        }
        // The temp file is created next to the cabinet and deleted in the `finally` block, even
        // when decoding throws.
        val folderData = File.createTempFile(".cab-folder-", ".bin", cab.parentFile)
        try {
            folders.forEachIndexed { index, folder ->
                file.seek(folder.start)
                // Opening without append truncates the temp file for each folder, so it holds only
                // this folder's uncompressed bytes. That lets each record's folder-relative offset
                // be used as a direct seek position.
                FileOutputStream(folderData).use { output ->
                    var previous = ByteArray(0)
                    repeat(folder.blockCount) {
                        // Skip the block checksum.
                        file.skipFully(4)
                        // Each block header gives the compressed size, then the uncompressed size,
                        // then any reserve bytes that the header flags declared.
                        val compressed = file.readUShort()
                        val uncompressed = file.readUShort()
                        if (dataReserve > 0) file.skipFully(dataReserve.toLong())
                        val compressedData = ByteArray(compressed)
                        file.readFully(compressedData)
                        // `previous` carries earlier output of the same folder, because MSZIP
                        // blocks may refer back into it. For example, 20000 bytes of history plus
                        // a new 20000-byte block concatenate to 40000, and the last 32768 of those
                        // are kept.
                        val decompressed = decompressCabBlock(compressedData, uncompressed, folder.compression, previous)
                        output.write(decompressed)
                        // Keep the last 32 KiB as the dictionary for the next block.
                        previous = if (decompressed.size >= 32768) {
                            decompressed.copyOfRange(decompressed.size - 32768, decompressed.size)
                        } else {
                            (previous + decompressed).takeLast(32768).toByteArray()
                        }
                    }
                }
                // Only records of this folder whose names pass `isPayloadFile` are written; the
                // other files in the cabinet are skipped.
                RandomAccessFile(folderData, "r").use { input ->
                    records.filter { it.folder == index && isPayloadFile(it.name) }.forEach { record ->
                        zip.putNextEntry(ZipEntry(makeUniqueName(sanitizeRelativePath(record.name), usedNames)))
                        input.seek(record.offset)
                        var remaining = record.size
                        val buffer = ByteArray(65536)
                        while (remaining > 0) {
                            // Reads at most the bytes still owed to this entry. End of file before
                            // `remaining` reaches zero means the folder decompressed to fewer
                            // bytes than the record claims.
                            val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                            if (read < 0) throw IOException("CAB 文件内容不完整")
                            zip.write(buffer, 0, read)
                            remaining -= read
                        }
                        zip.closeEntry()
                    }
                }
            }
        } finally { folderData.delete() }
    }
}

/**
 * Copies the MSI stream to a temp file so POI can open it as a compound file. Every embedded
 * stream that starts with the CAB magic is unpacked into one zip at `output`. Throws when the MSI
 * holds no embedded cabinet or when no payload file comes out.
 */
fun extractMsiToZip(input: InputStream, output: File) {
    val parentFile = output.absoluteFile.parentFile ?: throw IOException("MSI 临时文件没有父目录")
    if (!parentFile.isDirectory && !parentFile.mkdirs()) throw IOException("无法创建 MSI 临时目录")
    val source = File.createTempFile(".msi-source-", ".msi", parentFile)
    try {
        FileOutputStream(source).buffered(8192).use { input.copyTo(it, 65536) }
        POIFSFileSystem(source).use { system ->
            val cabs = ArrayList<CabDocument>()
            // Searches every storage recursively, so cabinets nested in sub-storages are found
            // too.
            findEmbeddedCabs(system.root, cabs)
            if (cabs.isEmpty()) {
                throw IOException("MSI 中没有内嵌 CAB；需要把配套 CAB 文件一起提供")
            }
            FileOutputStream(output).buffered(8192).use { stream ->
                ZipOutputStream(stream).use { zip ->
                    val usedNames = HashSet<String>()
                    // Each cabinet stream gets its own temp file because `extractCabToZip` needs
                    // random access to seek between headers, blocks and file data.
                    for (cab in cabs) {
                        val cabFile = File.createTempFile(".msi-cab-", ".cab", parentFile)
                        try {
                            DocumentInputStream(cab.entry).use { document ->
                                FileOutputStream(cabFile).buffered(8192).use { document.copyTo(it, 65536) }
                            }
                            extractCabToZip(cabFile, zip, usedNames)
                        } finally {
                            cabFile.delete()
                        }
                    }
                    // `usedNames` gains exactly one name per written entry, so an empty set means
                    // no cabinet held a recognised payload file.
                    if (usedNames.isEmpty()) throw IOException("MSI CAB 中没有可识别的语音文件")
                }
            }
        }
    } finally {
        source.delete()
    }
}

/**
 * Tests only the last `/` segment, in lower case: "Voices/EN_US.HDR" becomes "en_us.hdr" and
 * matches.
 */
fun isPayloadFile(name: String): Boolean {
    val fileName = name.lowercase(Locale.ROOT).substringAfterLast('/')
    return fileName.endsWith(".dat")
            || fileName.endsWith("_dat")
            || fileName.endsWith(".hdr")
            || fileName.endsWith(".hdr.asset")
            || fileName.endsWith("_hdr")
            || fileName == "pipeline.jet"
            || fileName == "manifest.ini"
            || (fileName.startsWith("voice_") && fileName.endsWith(".xml"))
}

/**
 * `skipBytes` may skip fewer bytes than asked, so this loops in chunks of at most `Int.MAX_VALUE`.
 * A zero return means end of file and throws.
 */
fun RandomAccessFile.skipFully(bytes: Long) {
    var remaining = bytes
    while (remaining > 0) {
        val skipped = skipBytes(minOf(remaining, Int.MAX_VALUE.toLong()).toInt())
        if (skipped <= 0) throw IOException("CAB 文件结构不完整")
        remaining -= skipped
    }
}

/**
 * Drops empty, "." and ".." segments instead of resolving them: "/a/../b//c.dat" becomes
 * "a/b/c.dat". If no segment survives, the name falls back to "voice.dat".
 */
fun sanitizeRelativePath(raw: String): String {
    val parts = raw.trimStart('/').split('/').filter { it.isNotEmpty() && it != "." && it != ".." }
    return if (parts.isEmpty()) "voice.dat" else parts.joinToString("/")
}

/**
 * Registers `name` in the set if it is free; otherwise it inserts "-2", "-3" and so on before the
 * last dot. For example, a second "en.dat" becomes "en-2.dat". A leading dot is not treated as an
 * extension, so a second ".x" becomes ".x-2".
 */
fun makeUniqueName(name: String, usedNames: HashSet<String>): String {
    if (usedNames.add(name)) return name
    val dot = name.lastIndexOf('.')
    val base = if (dot > 0) name.substring(0, dot) else name
    val ext = if (dot > 0) name.substring(dot) else ""
    var index = 2
    while (!usedNames.add("$base-$index$ext")) index++
    return "$base-$index$ext"
}

/**
 * Moves the HDR file into the layout of the given bridge: `pipeline.hdr` for
 * CF, `broker.hdr` (or `broker.hdr.asset`) for legacy.
 */
fun applyBridgeLayout(directory: File, bridge: String) {
    val legacyHeader = File(directory, "broker.hdr")
    val experimentalHeader = File(directory, "broker.hdr.asset")
    val cfHeader = File(directory, "pipeline.hdr")
    // For CF, `broker.hdr` is preferred over `broker.hdr.asset` as the source. Afterwards no
    // broker-style header is left. Bridges other than `cf` and `legacy` leave the directory
    // unchanged.
    if (bridge == "cf") {
        if (!cfHeader.isFile) {
            val source = listOf(legacyHeader, experimentalHeader).firstOrNull { it.isFile }
                ?: throw IOException("CF installation has no HDR")
            Files.move(source.toPath(), cfHeader.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        if (legacyHeader.isFile) Files.deleteIfExists(legacyHeader.toPath())
        if (experimentalHeader.isFile) Files.deleteIfExists(experimentalHeader.toPath())
    } else if (bridge == "legacy") {
        // For legacy, an existing `broker.hdr` or `broker.hdr.asset` is kept as it is.
        // `pipeline.hdr` is moved only when neither exists, and any remaining `pipeline.hdr` is
        // then deleted.
        if (!legacyHeader.isFile && !experimentalHeader.isFile) {
            if (!cfHeader.isFile) throw IOException("Legacy installation has no HDR")
            Files.move(cfHeader.toPath(), legacyHeader.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        if (cfHeader.isFile) Files.deleteIfExists(cfHeader.toPath())
    }
}

/**
 * Falls back to the absolute path when canonical resolution throws `IOException`, so callers can
 * use the result as a map key without handling that error.
 */
fun canonicalPathOf(file: File): String = try {
    file.canonicalPath
} catch (error: IOException) {
    file.absolutePath
}

/**
 * Matching ignores case and falls back to `default` for a missing attribute or any other text:
 * "Yes" gives true, while "on" gives `default`.
 */
fun readBooleanAttribute(parser: XmlPullParser, name: String, default: Boolean): Boolean =
    when ((parser.getAttributeValue(null, name) ?: "").lowercase(Locale.ROOT)) {
        "true", "1", "yes" -> true
        "false", "0", "no" -> false
        else -> default
    }

/**
 * UNKNOWN clears the tier rather than storing its key.
 */
fun VoiceEntry.withVoiceLocale(locale: ModelTier): VoiceEntry = copy(
    tier = locale.takeIf { it != ModelTier.UNKNOWN }?.key
)

/** 上次安装正确识别 bridge 后，永远遵守它；扫描器对同一目录的后续判断不再拥有权力。 */
fun hasPinnedBridge(directory: File): Boolean {
    if (!File(directory, ".bridge-pinned").isFile) return false
    // Reads only the trimmed first line. The pin files written in `discoverVoices` carry a note on
    // their second line, and that note does not affect this check.
    val pinned = runCatching { File(directory, ".bridge-pinned").readLines().firstOrNull()?.trim() }.getOrNull()
    return pinned == "legacy" || pinned == "cf" || pinned == "vex" || pinned == "vauto"
}

/**
 * Case-insensitive substring test, so a model string such as "x-BET3-hq" counts.
 */
fun isBet3Entry(metadata: VoiceMetadata): Boolean =
    metadata.model.lowercase(Locale.ROOT).contains("bet3")

// Checks for the "NVAR" marker at offset 72 of a data file.
fun hasNvarSignature(dat: File): Boolean {
    // Loops because one `read` may return fewer bytes than asked. A file shorter than 76 bytes
    // returns false instead of throwing.
    val head = ByteArray(76)
    val read = dat.inputStream().use { input ->
        var total = 0
        while (total < head.size) {
            val n = input.read(head, total, head.size - total)
            if (n <= 0) break
            total += n
        }
        total
    }
    return read >= head.size && head[72] == 0x4e.toByte() && head[73] == 0x56.toByte() && head[74] == 0x41.toByte() && head[75] == 0x52.toByte()
}

/**
 * Returns false for a null or non-directory argument. The exact-name lookup is tried before the
 * directory listing, so the common case needs no listing.
 */
fun hasChildNamed(directory: File?, name: String): Boolean {
    if (directory == null || !directory.isDirectory) return false
    val found = File(directory, name).isFile
    if (found) return true
    // Fall back to a case-insensitive match of the file name.
    return directory.listFiles()?.any { it.isFile && it.name.equals(name, ignoreCase = true) } == true
}

fun isCfPack(directory: File?): Boolean = hasChildNamed(directory, "pipeline.hdr")

fun isBrokerDir(directory: File?): Boolean = directory != null && (
    hasChildNamed(directory, "broker.hdr") || hasChildNamed(directory, "broker.hdr.asset")
)

/**
 * Accepts a directory that has any of the following: a manifest or `pipeline.jet`; a `speech/ve`
 * subtree; a `speech` directory holding `ve` and `components`; a top-level voice XML or header
 * file; or, failing those, header and data files anywhere below.
 */
fun isVoicePackDir(directory: File?): Boolean {
    if (directory == null || !directory.isDirectory) return false
    if (hasChildNamed(directory, "manifest.ini") || hasChildNamed(directory, "pipeline.jet")) return true
    val speech = File(directory, "speech")
    if (speech.isDirectory && File(speech, "ve").isDirectory) return true
    if (directory.name.equals("speech", ignoreCase = true)
        && File(directory, "ve").isDirectory
        && File(directory, "components").isDirectory
    ) return true
    val children = directory.listFiles() ?: return false
    // `broker.hdr` and `.hdr.asset` names do not pass this top-level test, so broker-style
    // directories only qualify through the deeper header-and-data scan below.
    val hasHeaderFile = children.filter { it.isFile }.any { file ->
        val name = file.name.lowercase(Locale.ROOT)
        (name.startsWith("voice_") && name.endsWith(".xml"))
                || (name.endsWith(".hdr") && name != "broker.hdr")
                || name.endsWith("_hdr")
    }
    if (hasHeaderFile) return true
    // Otherwise the tree must contain both a header and a data file.
    var hasHeader = false
    var hasData = false
    for (child in children) {
        // Bit 1 marks a header and bit 2 marks data, ORed across children. The two may come from
        // different subtrees: a child holding `sub/a.hdr` and another holding `b.dat` together
        // qualify.
        val kinds = detectPayloadKinds(child, 0)
        if (kinds and 1 != 0) hasHeader = true
        if (kinds and 2 != 0) hasData = true
    }
    return hasHeader && hasData
}

/**
 * Nesting deeper than 64 levels throws instead of returning false. Symbolic links, `.engine`
 * caches and zero-length files never count, and an unreadable directory throws.
 */
fun containsDatFile(directory: File, depth: Int): Boolean {
    if (depth > 64) throw IOException("目录层级过深")
    if (!directory.isDirectory || Files.isSymbolicLink(directory.toPath()) || directory.name == ".engine") return false
    val children = directory.listFiles() ?: throw IOException("无法读取目录：${directory.name}")
    return children.any { child ->
        if (Files.isSymbolicLink(child.toPath()) || child.name == ".engine") return@any false
        if (child.isDirectory) containsDatFile(child, depth + 1)
        else child.isFile && child.length() > 0 && child.name.lowercase(Locale.ROOT).let { it.endsWith(".dat") || it.endsWith("_dat") }
    }
}

/**
 * Returns the usable pack roots under `directory` and the directories that look like packs but
 * have no data.
 */
fun scanTree(directory: File, depth: Int): PartialResult {
    if (depth > 64) throw IOException("目录层级过深")
    if (!directory.isDirectory || Files.isSymbolicLink(directory.toPath())) {
        return PartialResult(emptyList(), emptyList())
    }
    val isRoot = isVoicePackRoot(directory)
    val hasData = containsDatFile(directory, 0)
    // A pack root that has data is taken whole, and its subdirectories are not scanned.
    if (isRoot && hasData) return PartialResult(listOf(directory), emptyList())
    val children = directory.listFiles()
        ?.filter { it.isDirectory }
        ?.sortedBy { it.name }
        ?.map { scanTree(it, depth + 1) }
        ?: emptyList()
    val roots = children.flatMap { it.roots }
    val invalidRoots = children.flatMap { it.failures }
    // When children found roots, this directory joins the failures only if it looked like a root
    // but held no data file.
    if (roots.isNotEmpty()) {
        return PartialResult(roots, invalidRoots + if (isRoot && !hasData) listOf(directory) else emptyList())
    }
    // A directory without root markers still counts when it holds data and passes the broker or
    // voice-pack test.
    if (hasData && (isBrokerDir(directory) || isVoicePackDir(directory))) {
        return PartialResult(listOf(directory), emptyList())
    }
    // Nothing usable was found here or below; if the directory looked like a root, it is reported
    // as a failure.
    return PartialResult(emptyList(), invalidRoots + if (isRoot) listOf(directory) else emptyList())
}

/**
 * Keys both lists by canonical path. `associateBy` keeps the last file for duplicate paths, and
 * files that are absent from `current` stay in the result.
 */
fun diffFileLists(previous: List<File>, current: List<File>, tombstones: HashSet<String>): FileDiff {
    val before = previous.associateBy { canonicalPathOf(it) }
    val after = current.associateBy { canonicalPathOf(it) }
    val added = after.filterKeys { !before.containsKey(it) }
    // Tombstoned paths are left out of the file list but still appear in the added keys.
    val addedFiles = added.filterKeys { it !in tombstones }
    // The result lists every previous file first, then the new ones in `current` order.
    return FileDiff(
        Collections.unmodifiableList((before.values + addedFiles.values).toList()),
        19,
        KeyView(added.keys)
    )
}

/**
 * Normalises data file names to lower case with a `.dat` ending: "Voice_DAT" becomes "voice.dat"
 * and "EN.Dat" becomes "en.dat". Any other name gives null.
 */
fun datNameOrNull(name: String): String? {
    val lower = name.lowercase(Locale.ROOT)
    if (lower.endsWith(".dat")) return lower
    if (lower.endsWith("_dat")) return lower.dropLast(4) + ".dat"
    return null
}

/**
 * Counts directory steps between the two parent directories through their deepest common ancestor.
 * For "/a/b/x.hdr" and "/a/c/d/y.dat", the parents have 2 and 3 names with 1 in common, giving 1 +
 * 2 = 3. Files in the same directory give 0. Paths are made absolute but not canonical.
 */
fun File.relativeDepth(other: File): Int {
    val left = (parentFile ?: throw IOException("Header has no parent")).toPath().toAbsolutePath()
    val right = (other.parentFile ?: throw IOException("Resource has no parent")).toPath().toAbsolutePath()
    var common = 0
    while (common < minOf(left.nameCount, right.nameCount) && left.getName(common) == right.getName(common)) common++
    return (left.nameCount - common) + (right.nameCount - common)
}

/**
 * Streams the file in 64 KiB chunks, so memory use does not grow with file size.
 */
fun sha256Of(file: File): ByteArray {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(65_536)
    file.inputStream().use { input ->
        while (true) {
            val read = input.read(buffer)
            if (read == -1) break
            digest.update(buffer, 0, read)
        }
    }
    return digest.digest()
}

/**
 * Unlike `isVoicePackDir`, this looks only at the directory's own files and a few named
 * subdirectories, never deeper. It also counts `broker.hdr` and `.hdr.asset` files as root
 * markers.
 */
fun isVoicePackRoot(directory: File): Boolean {
    if (isBrokerDir(directory)) return true
    val components = File(directory, "vautov5")
    if (components.isDirectory && File(directory, "components").isDirectory) {
        if ((components.listFiles() ?: emptyArray())
                .any { it.isFile && it.name.startsWith("vauto_pipeline_", ignoreCase = true) && it.name.endsWith(".hdr", ignoreCase = true) }
        ) return true
    }
    if (File(directory, "manifest.ini").isFile || File(directory, "pipeline.jet").isFile) {
        return true
    }
    if (File(directory, "speech").isDirectory && File(directory, "speech/ve").isDirectory) {
        return true
    }
    if (directory.name.equals("speech", ignoreCase = true) && File(directory, "ve").isDirectory && File(directory, "components").isDirectory) {
        return true
    }
    // Any single top-level header-like or voice XML file makes the directory a root, even when it
    // has no data file.
    return directory.listFiles()?.any { file ->
        file.isFile && run {
            val name = file.name.lowercase(Locale.ROOT)
            (name.startsWith("voice_") && name.endsWith(".xml"))
                    || name.endsWith(".hdr")
                    || name.endsWith(".hdr.asset")
                    || name.endsWith("_hdr")
                    || name == "pipeline.jet"
        }
    } == true
}

/**
 * Appends non-empty files depth first, sorted by name at each level, so the order stays the same
 * between runs. `.engine` is skipped so that generated copies are never collected. A symbolic link
 * anywhere, or an unreadable directory, aborts the whole walk with an exception.
 */
fun collectVoiceFiles(directory: File, output: ArrayList<File>, depth: Int) {
    if (depth > 64) throw IOException("语音目录层级过深")
    directory.listFiles()?.sortedBy { it.name }?.forEach { child ->
        if (Files.isSymbolicLink(child.toPath())) throw IOException("语音目录含有符号链接")
        if (child.isDirectory) {
            if (child.name != ".engine") collectVoiceFiles(child, output, depth + 1)
        } else if (child.isFile && child.length() > 0) {
            output.add(child)
        }
    } ?: throw IOException("无法读取语音目录")
}

/**
 * Returns the engine directories that serve the voices under `root`, building or reusing `.engine`
 * subdirectories. Complete vauto packages are copied as they are. Otherwise existing caches are
 * reused if they cover every HDR, or else each HDR's resources are gathered and copied into a new
 * generation directory.
 */
fun discoverVoices(root: File, voiceIdentityOf: VoiceCatalogIdentity?): List<File> {
    // Both checks must hold; a `.ready` file in a directory whose parent is not `.engine` does not
    // end the search early.
    if (
        File(root, ".ready").isFile
        && root.parentFile?.name == ".engine"
    ) {
        // `.engine/<id>` 本身就是已生成的引擎包。
        return listOf(root)
    }

    // Existing caches are the non-hidden subdirectories of `root/.engine`, sorted and canonical. A
    // missing `.engine` directory gives an empty list through `orEmpty`.
    val cachedEntries = File(root, ".engine").listFiles { file ->
        file.isDirectory && !file.name.startsWith(".")
    }.orEmpty().sortedBy { it.name }
        .mapTo(ArrayList()) { it.canonicalFile }
    val manifests = try {
        HdrPackageParser.parseHdrFiles(root, voiceIdentityOf)
    } catch (error: IOException) {
        // 元数据无法读取时，重用已有的引擎缓存。
        if (cachedEntries.isNotEmpty()) {
            cachedEntries.forEach { runCatching { repairBridge(it) } }
            // `repairBridge` runs on each cache first, so pinned layouts are restored before
            // `repairInstalledBridges` looks at them; a failure in any single repair is ignored.
            return repairInstalledBridges(root, cachedEntries, voiceIdentityOf)
        }
        throw error
    }
    // One complete vauto package sends the whole root down the copy-as-is path and turns off cache
    // reuse below.
    val hasCompleteVauto = manifests.any { it.isPackageComplete() }
    val builtEntries: List<File> = if (hasCompleteVauto) {
        val packFiles = ArrayList<File>()
        collectVoiceFiles(root, packFiles, 0)
        val built = ArrayList<File>()
        for (metadata in manifests) {
            if (!metadata.isPackageComplete()) continue
            // The package files are the HDR itself plus every `.dat` file under the whole root,
            // not only those near the HDR.
            val packageFiles = packFiles.filter { file ->
                file == metadata.file || file.name.endsWith(".dat", ignoreCase = true)
            }
            if (packageFiles.none { it.name.endsWith(".dat", ignoreCase = true) }) {
                throw IOException("BET1 语音包缺少数据文件")
            }
            val entry = metadata.toVoiceEntry("vauto", root.path, null, voiceIdentityOf, null)
                ?: throw IOException("BET1 HDR 缺少语音身份")
            // The generation hashes each relative path and that file's content hash, in path
            // order. Changing one byte of any `.dat` file therefore gives a new target directory,
            // while the same content at the same paths reuses the old one.
            val digest = MessageDigest.getInstance("SHA-256")
            packageFiles.sortedBy { it.relativeTo(root).path }.forEach { file ->
                digest.update(file.relativeTo(root).path.toByteArray(StandardCharsets.UTF_8))
                digest.update(sha256Of(file))
            }
            val generation = digest.digest().joinToString("") { "%02x".format(it) }
            // The name is "vauto-", the id with every character outside ASCII letters, digits,
            // `_`, `.` and `-` replaced by `_`, and the first 16 hex characters of the generation;
            // for example, "en US" becomes "vauto-en_US-" followed by 16 hex characters.
            val target = File(
                File(root, ".engine"),
                "vauto-" + entry.id.replace(Regex("[^a-zA-Z0-9_.-]"), "_") + "-" + generation.take(16)
            )
            // `.ready` is written last, so an interrupted copy leaves no `.ready` and the next run
            // copies again.
            if (!File(target, ".ready").isFile) {
                packageFiles.forEach { source ->
                    val destination = File(target, source.relativeTo(root).path)
                    // A relative path that climbs out of `root` would resolve outside `target`;
                    // such paths throw before any copy.
                    if (!destination.canonicalFile.toPath().startsWith(target.canonicalFile.toPath())) {
                        throw IOException("BET1 资源路径无效")
                    }
                    destination.parentFile?.mkdirs()
                    Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                File(target, ".bridge").writeText("vauto")
                // Only the first line, "vauto", is read back by the pin checks; the second line is
                // a note.
                File(target, ".bridge-pinned").writeText(
                    "vauto\noriginal-hdr-uselect-bet1-synth-bet1\n"
                )
                File(target, ".ready").writeText(generation)
            }
            built.add(target.canonicalFile)
        }
        built
    } else emptyList()
    // After the vauto path there are no caches to reuse, so the reuse branch is skipped.
    val effectiveManifests = if (hasCompleteVauto) emptyList() else cachedEntries
    if (effectiveManifests.isNotEmpty()) {
        // A failed re-parse gives null, which also allows reuse. For example, 2 caches for 3 HDRs
        // fall through to a rebuild, while 3 caches for 3 HDRs are reused.
        val completeCount = runCatching { HdrPackageParser.parseHdrFiles(root, voiceIdentityOf).size }
            .getOrNull()
        // Reuse the existing caches when they cover every HDR of the pack.
        if (completeCount == null || effectiveManifests.size >= completeCount) {
            effectiveManifests.forEach { runCatching { repairBridge(it) } }
            val repairedEntries = repairInstalledBridges(root, effectiveManifests, voiceIdentityOf)
            val payloadFiles = ArrayList<File>()
            collectVoiceFiles(root, payloadFiles, 0)
            // Cleanup runs after reuse as well, removing non-kept source files that are still
            // under `root`.
            deleteUnneededFiles(root, payloadFiles)
            return repairedEntries
        }
    }

    // This is the rebuild path: every incomplete HDR gets its own resources and target directory.
    val files = ArrayList<File>()
    collectVoiceFiles(root, files, 0)
    val entries = ArrayList<File>(builtEntries)
    manifests.filterNot { it.isPackageComplete() }.forEach { item ->
        var payload = item.file
        val manifestHdr = item.file
        val manifestLabel = item.label
        if (manifestLabel.isNotEmpty()) {
            // A label "en/US_f" expects "en_us_f.dat". The first match always replaces the HDR;
            // later matches replace it only when strictly nearer by `relativeDepth`, so ties keep
            // the earlier file in sorted walk order.
            val expectedName = manifestLabel.lowercase(Locale.ROOT).replace('/', '_') + ".dat"
            // The fallback strips a header suffix from the HDR name, in any letter case:
            // "Voice.hdr.asset" gives "voice.dat".
            val fallbackName = manifestHdr.name.replace(Regex("(?i)(\\.hdr\\.asset|\\.hdr|_hdr)$"), "").lowercase(Locale.ROOT) + ".dat"
            // Prefer the data file closest to the manifest's primary HDR.
            files.filter { file -> datNameOrNull(file.name).let { it == expectedName || it == fallbackName } }.forEach { candidate ->
                if (payload == manifestHdr || manifestHdr.relativeDepth(candidate) < manifestHdr.relativeDepth(payload)) payload = candidate
            }
        }
        // Walk up from the HDR until a directory holds both a data file and the chosen payload.
        val payloadRealRoot = manifestHdr.parentFile ?: throw IOException("HDR has no parent directory")
        // The walk starts at the HDR's directory and stops at the first ancestor that holds some
        // data file and also contains the payload, or at `root`. An HDR outside `root` runs out of
        // parents and throws.
        var candidateRoot = payloadRealRoot
        while (candidateRoot != root) {
            if (
                files.any { candidate ->
                    datNameOrNull(candidate.name) != null
                        && candidate.toPath().startsWith(candidateRoot.toPath())
                }
                && payload.toPath().startsWith(candidateRoot.toPath())
            ) {
                break
            }
            candidateRoot = candidateRoot.parentFile ?: throw IOException("HDR is outside voice root")
        }
        // Keys are normalised data names, `.txt` names or voice XML names; other files are
        // ignored. The file nearest to the payload wins a key. A tie between files with different
        // contents throws, and a tie with identical contents keeps the first file.
        val resourcesByName = mutableMapOf<String, File>()
        files.filter { it.toPath().startsWith(candidateRoot.toPath()) }.forEach { file ->
            val key = datNameOrNull(file.name) ?: when {
                file.name.endsWith(".txt") -> file.name
                file.name.startsWith("voice_") && file.name.endsWith(".xml") -> file.name
                else -> return@forEach
            }
            val current = resourcesByName[key]
            if (current == null || payload.relativeDepth(file) < payload.relativeDepth(current)) {
                resourcesByName[key] = file
            } else if (
                payload.relativeDepth(file) == payload.relativeDepth(current)
                && !sha256Of(file).contentEquals(sha256Of(current))
            ) {
                throw IOException("同名语音资源无法确定归属：$key")
            }
        }
        // A voice without any data resource is rejected before anything is copied.
        if (resourcesByName.keys.none { it.endsWith(".dat") }) throw IOException("语音包缺少数据文件")
        var componentHdr: File? = null
        if (manifestLabel.isNotEmpty()) {
            // `component` is the label-derived data name. It must resolve directly or through the
            // HDR-name fallback, and it is then stored under the label name.
            val component = manifestLabel.lowercase(Locale.ROOT).replace('/', '_') + ".dat"
            // Slashes are already replaced, and this pattern admits only lower-case ASCII letters,
            // digits, `_`, `.` and `-`, so the name stays a single path segment.
            if (!component.matches(Regex("[a-z0-9_.-]+"))) throw IOException("HDR 数据包名称无效")
            val resolved = resourcesByName[component] ?: run {
                val fallback = manifestHdr.name.replace(Regex("(?i)(\\.hdr\\.asset|\\.hdr|_hdr)$"), "").lowercase(Locale.ROOT) + ".dat"
                resourcesByName[fallback]
            } ?: throw IOException("缺少 HDR 引用的数据包：$component")
            componentHdr = resolved
            resourcesByName[component] = resolved
            // Drops other keys that point to the same file. For example, a file found only as
            // "voice.dat" for label "x" is copied once as "x.dat".
            resourcesByName.entries.removeAll { it.key != component && it.value == componentHdr }
        }
        // `updateInitialFootprint` holds when the root is a voice-pack directory without broker
        // headers. That is a precondition for choosing `cf` when no component file was resolved.
        val updateInitialFootprint = isVoicePackDir(root) && !isBrokerDir(root)
        val allspeak = componentHdr == null
            && resourcesByName.values.any { datNameOrNull(it.name) != null && hasNvarSignature(it) }
        val legacyVex = componentHdr == null && item.isLegacyRelease()
        val bet3Explicit = componentHdr == null && isBet3Entry(item)
        // With no component: a legacy release gives `vex`; BET3, a root that fails
        // `updateInitialFootprint`, or a data file with the NVAR marker gives `legacy`; otherwise
        // the result is `cf`. With a component, its own marker decides between `legacy` and `cf`.
        // Example: a manifest root with no broker headers, no marker and no BET3 gives `cf`.
        val bridge = if (componentHdr == null) {
            if (legacyVex) "vex"
            else if (bet3Explicit || !updateInitialFootprint || allspeak) "legacy"
            else "cf"
        } else {
            if (hasNvarSignature(componentHdr)) "legacy" else "cf"
        }
        val description = item.toVoiceEntry(bridge, root.path, null, voiceIdentityOf, null)
            ?: throw IOException("HDR metadata cannot produce a voice entry")
        val entry = description.id
        // The generation covers the HDR content and the path, size and time of every resource.
        val digest = MessageDigest.getInstance("SHA-256")
        // The generation changes when the header XML, or any resource's name, canonical path,
        // size or modification time, changes. That gives a new target directory name.
        digest.update(item.headerXml.toByteArray(StandardCharsets.UTF_8))
        resourcesByName.forEach { (name, source) ->
            digest.update("$name\n${source.canonicalPath}\n${source.length()}\n${source.lastModified()}\n".toByteArray(StandardCharsets.UTF_8))
        }
        val generation = digest.digest().joinToString("") { "%02x".format(it) }
        // Unlike the vauto name, this keeps Unicode letters and digits and replaces only the other
        // characters, so "en US" becomes "en_US-" followed by 16 hex characters.
        val target = File(File(root, ".engine"), entry.replace(Regex("[^\\p{L}\\p{N}_.-]"), "_") + "-" + generation.take(16))
        val bridgeFile = File(target, ".bridge")
        // A valid pin left from an earlier build wins over the bridge computed above.
        val pinnedBridge = runCatching { File(target, ".bridge-pinned").readLines().firstOrNull()?.trim() }.getOrNull()
            ?.takeIf { it == "legacy" || it == "cf" || it == "vex" || it == "vauto" }
        val usePinnedBridge = pinnedBridge != null
        val effectiveBridge = pinnedBridge ?: bridge
        val existingBridgeMatches =
            bridgeFile.isFile && runCatching { bridgeFile.readText().trim() == effectiveBridge }.getOrDefault(false)
        // The existing directory is kept only when it is ready, its `.bridge` matches, and it
        // carries a pin. A fresh directory has no pin, so it is always written.
        if (
            !File(target, ".ready").isFile
            || !existingBridgeMatches
            || !usePinnedBridge
        ) {
            if (!target.isDirectory && !target.mkdirs()) throw IOException("无法创建引擎语音目录")
            // Resources are copied flat under their key names, so nested source folders collapse
            // and, for example, "x_dat" lands as "x.dat".
            resourcesByName.forEach { (name, source) -> Files.copy(source.toPath(), File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING) }
            // Every bridge other than legacy, vex included, gets pipeline.hdr. The header's
            // content is this voice's header XML.
            val primaryHeader = if (effectiveBridge == "legacy") {
                "broker.hdr"
            } else {
                "pipeline.hdr"
            }
            val staleHeader = if (effectiveBridge == "legacy") {
                "pipeline.hdr"
            } else {
                "broker.hdr"
            }
            // Only the other main header name is removed; a `broker.hdr.asset` is left untouched.
            Files.deleteIfExists(File(target, staleHeader).toPath())
            Files.write(File(target, primaryHeader).toPath(), item.headerXml.toByteArray(StandardCharsets.UTF_8))
            Files.write(bridgeFile.toPath(), effectiveBridge.toByteArray(StandardCharsets.US_ASCII))
            Files.write(File(target, ".bridge-pinned").toPath(), "$effectiveBridge\npinned-at-import: first matched driver bridge is final; startup scans must not re-judge\n".toByteArray(StandardCharsets.US_ASCII))
            // `.ready` is written last, so a partially written directory fails the ready check on
            // the next run and is rebuilt.
            Files.write(File(target, ".ready").toPath(), generation.toByteArray(StandardCharsets.US_ASCII))
        }
        entries.add(target.canonicalFile)
    }
    // The vauto path copies files but never deletes the source files.
    if (!hasCompleteVauto) deleteUnneededFiles(root, files)
    return entries
}

fun repairInstalledBridges(
    root: File,
    entries: List<File>,
    voiceIdentityOf: VoiceCatalogIdentity?
): List<File> {
    // Leaves everything unchanged unless the root is a voice-pack directory without broker headers
    // and no entry carries a valid pin. The returned list holds the same directories in the same
    // order.
    if (!isVoicePackDir(root) || isBrokerDir(root) || entries.any { hasPinnedBridge(it) }) return entries
    val metadata = runCatching { HdrPackageParser.parseHdrFiles(root, voiceIdentityOf) }.getOrNull() ?: emptyList()
    if (metadata.isEmpty()) return entries
    val repaired = ArrayList<File>(entries.size)
    for (entry in entries) {
        // Match by the relocated carrier first; otherwise fall back to the only metadata.
        val carrier = runCatching { HdrPackageParser.getFirstHdr(entry, voiceIdentityOf) }.getOrNull()
        // A match needs the same variant, model and premium tag, compared without case. A lone
        // metadata record is used when nothing matches or the entry has no readable header.
        val expected = if (carrier != null) {
            metadata.firstOrNull { candidate ->
                candidate.variant.equals(carrier.variant, ignoreCase = true)
                    && candidate.model.equals(carrier.model, ignoreCase = true)
                    && candidate.premiumTag.equals(carrier.premiumTag, ignoreCase = true)
            } ?: metadata.singleOrNull()
        } else {
            metadata.singleOrNull()
        }
        // Legacy releases are never changed. BET3 voices are moved to the legacy layout and all
        // others to CF; a failure is logged at fine level and the entry is still returned.
        if (expected != null && !expected.isLegacyRelease()) {
            if (isBet3Entry(expected)) {
                // BET3 packages use the legacy bridge.
                val current = runCatching { File(entry, ".bridge").readText().trim() }.getOrNull()
                if (current != "legacy" || !File(entry, "broker.hdr").isFile) {
                    runCatching {
                        applyBridgeLayout(entry, "legacy")
                        Files.write(File(entry, ".bridge").toPath(), "legacy".toByteArray(StandardCharsets.US_ASCII))
                    }.onFailure { error ->
                        Logger.getLogger("VoicePackResources").fine(
                            "legacy-era bridge repair skipped for ${entry.name}: $error"
                        )
                    }
                }
            } else {
                val bridge = "cf"
                val current = runCatching { File(entry, ".bridge").readText().trim() }.getOrNull()
                if (current != bridge || !File(entry, "pipeline.hdr").isFile) {
                    runCatching {
                        applyBridgeLayout(entry, bridge)
                        Files.write(File(entry, ".bridge").toPath(), bridge.toByteArray(StandardCharsets.US_ASCII))
                    }.onFailure { error ->
                        Logger.getLogger("VoicePackResources").fine(
                            "CF bridge migration skipped for ${entry.name}: $error"
                        )
                    }
                }
            }
        }
        repaired.add(entry)
    }
    return repaired
}

/**
 * The low 4 bits of the compression word select the method: 0 is stored data and 1 is MSZIP. For
 * example, 0x1503 has method 3 and reaches the final throw.
 */
fun decompressCabBlock(
    compressed: ByteArray,
    expectedSize: Int,
    compression: Int,
    previous: ByteArray
): ByteArray {
    val method = compression and 0x000f
    // Stored blocks are cut to `expectedSize` when longer; a shorter block is returned at its own
    // length.
    if (method == 0) return compressed.copyOf(minOf(expectedSize, compressed.size))
    if (
        method == 1
        && compressed.size >= 2
        && compressed[0] == 'C'.code.toByte()
        && compressed[1] == 'K'.code.toByte()
    ) {
        // MSZIP blocks are the two bytes "CK" followed by raw deflate data, so the Inflater runs
        // without a zlib header and skips those two bytes.
        val inflater = Inflater(true)
        try {
            inflater.setInput(compressed, 2, compressed.size - 2)
            // The history from earlier blocks in the folder is the preset dictionary, so
            // back-references across block boundaries resolve.
            if (previous.isNotEmpty()) inflater.setDictionary(previous)
            val output = ByteArrayOutputStream(expectedSize)
            val buffer = ByteArray(32 * 1024)
            // Stops when the stream ends, or when it produces no output while waiting for a
            // dictionary or more input. The size check below then catches a short result.
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                if (count != 0) {
                    output.write(buffer, 0, count)
                } else if (inflater.needsDictionary() || inflater.needsInput()) {
                    break
                }
            }
            val result = output.toByteArray()
            // The result must match the declared uncompressed size exactly, because file offsets
            // in the folder depend on every block's length.
            if (result.size != expectedSize) throw IOException("MSI CAB 数据块大小不匹配")
            return result
        } catch (error: Exception) {
            // `IOException`s pass through unchanged; other failures, such as a
            // `DataFormatException`, are wrapped so callers handle only `IOException`.
            if (error is IOException) throw error
            throw IOException("MSI CAB 数据块解压失败", error)
        } finally {
            inflater.end()
        }
    }
    // 仅支持未压缩与 MSZIP 数据块。
    throw IOException("MSI CAB 使用了暂不支持的压缩格式")
}

/**
 * Walks storages depth first in POI's iteration order and adds every stream whose first 4 bytes
 * are the CAB magic.
 */
fun findEmbeddedCabs(entry: DirectoryEntry, output: ArrayList<CabDocument>) {
    val children = entry.entries
    while (children.hasNext()) {
        val child = children.next()
        when (child) {
            is DocumentEntry -> {
                val signature = ByteArray(4)
                // A stream shorter than 4 bytes fails the length check and is not treated as a
                // cabinet.
                val matches = DocumentInputStream(child).use { input ->
                    input.read(signature) == signature.size && String(signature, O1.a_2.b) == "MSCF"
                }
                if (matches) output.add(CabDocument(child))
            }
            is DirectoryEntry -> findEmbeddedCabs(child, output)
        }
    }
}

/**
 * Returns bit 1 for a header file and bit 2 for a data file: "pipeline.jet" gives 1 and "a_DAT"
 * gives 2. Symbolic links, `.engine` and nesting deeper than 64 levels give 0 without throwing.
 */
fun detectPayloadKinds(file: File, depth: Int): Int {
    if (depth > 64 || Files.isSymbolicLink(file.toPath()) || file.name == ".engine") return 0
    if (file.isFile) {
        val name = file.name.lowercase(Locale.ROOT)
        val header = name.endsWith(".hdr") || name.endsWith(".hdr.asset") || name.endsWith("_hdr")
            || name == "pipeline.jet"
        val data = name.endsWith(".dat") || name.endsWith("_dat")
        return (if (header) 1 else 0) or (if (data) 2 else 0)
    }
    // A directory ORs its children's bits, so its result is 3 as soon as any header and any data
    // file exist below it.
    return file.listFiles()?.fold(0) { mask, child -> mask or detectPayloadKinds(child, depth + 1) } ?: 0
}

/**
 * One visited set is shared by all listed roots, so a directory reached from two overlapping roots
 * is added once. Null entries in the listing are skipped by `scanDirectory`.
 */
fun collectCandidates(listing: Array<out File?>): ArrayList<File> {
    val candidates = ArrayList<File>()
    val visitedDirectories = HashSet<String>()
    listing.forEach { root ->
        scanDirectory(root, candidates, visitedDirectories, 0, root = true)
    }
    return candidates
}

/**
 * Adds matching pack directories to `output`. A directory that is not a pack is searched further
 * down, and a matching directory is added without scanning its subdirectories.
 */
fun scanDirectory(
    directory: File?,
    output: ArrayList<File>,
    visited: HashSet<String>,
    depth: Int,
    root: Boolean
) {
    if (
        directory == null
        || depth > 64
        || !directory.isDirectory
        || !directory.canRead()
        || Files.isSymbolicLink(directory.toPath())
    ) {
        return
    }
    // Canonical paths make two spellings of the same directory count as one visit.
    if (!visited.add(directory.canonicalPath)) return
    // A top-level entry must pass `isVoicePackRoot` and also the broker or voice-pack test to be
    // added. Below the top level only the second test applies.
    if ((root && !isVoicePackRoot(directory)) || (!isBrokerDir(directory) && !isVoicePackDir(directory))) {
        directory.listFiles()
            ?.filter { it.isDirectory }
            ?.sortedBy { it.name }
            ?.forEach { child -> scanDirectory(child, output, visited, depth + 1, root = false) }
    } else {
        output += directory.canonicalFile
    }
}
}
