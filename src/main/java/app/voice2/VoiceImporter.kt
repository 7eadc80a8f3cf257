/*
 * Imports voice packs from a ZIP stream, or from an MSI that is first converted to a ZIP, into a
 * voices directory. importVoicePacks copies the stream into a temporary work directory under a
 * size cap, unzipSafely extracts it into a staging folder with path, count, size and CRC checks,
 * and collectVoiceFiles picks the pack roots. Each root is hashed with computeDirectoryHash and
 * compared with the hashes of existing pack folders, and only new content is moved in under a
 * sanitized, tier-tagged, unique name. Both import methods synchronize on the instance. The work
 * directory is deleted afterwards, and packs installed by an unfinished loop are removed again.
 */
package app.voice2

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.zip.CRC32
import java.util.zip.ZipFile
import scrolling.HdrPackageParser

/**
 * The voicesDir constructor argument is stored as an absolute file, so later absolutePath
 * comparisons and hash keys do not depend on the working directory.
 */
class VoiceImporter(voicesDir: File) {
    companion object {
        @JvmStatic
        fun importFromStream(importer: VoiceImporter, stream: InputStream?, name: String?): VoiceSet {
            // A MANUAL source means detectQuality never uses the catalog tier, so the empty
            // catalog fields are never read for naming.
            return importer.importVoicePacks(stream, name, VoicePackImportContext(UpdateSource.MANUAL, "", ""))
        }

        // Sink for hashing: bytes only feed the digest
        @JvmField
        val nullSink = NullOutputStream()

        /**
         * Example: "My:Voice.ZIP" loses its ".zip" suffix whatever its case, becomes "My_Voice",
         * and then has surrounding whitespace and dots trimmed.
         */
        @JvmStatic
        fun sanitizeFileName(name: String?): String {
            var value = name ?: "voice-pack"
            if (value.lowercase(Locale.ROOT).endsWith(".zip")) {
                // Drops exactly the four suffix characters, so the rest keeps its original case.
                value = value.dropLast(4)
            }
            value = value.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().trim('.')
            if (value.isEmpty() || value == "." || value == "..") {
                value = "voice-pack"
            }
            // The fallback "voice-pack" is applied before truncation, so the result is never empty
            // and never longer than 100 characters.
            return value.take(100)
        }

        /**
         * Returns the first answer found in this order: a tier from HDR metadata, the catalog tier
         * for CATALOG imports, then substring hints in the name, or null if nothing matches.
         */
        @JvmStatic
        fun detectQuality(directory: File, displayName: String, context: VoicePackImportContext): String? {
            // Parser or classifier failures become an empty list, so a broken header falls through
            // to the name heuristics instead of aborting the import.
            val catalogSignatures = runCatching {
                HdrPackageParser.parseHdrFiles(directory, null)
                    .map { metadata -> VoiceClassifier.detectFromMetadata(metadata).key }
                    .filter { key -> key != "unknown" }
                    .distinct()
            }.getOrDefault(emptyList())
            // Example: headers classified as "premium" and "compact" give two distinct keys and so
            // the result "mixed".
            if (catalogSignatures.size > 1) {
                return "mixed"
            }
            if (catalogSignatures.size == 1) {
                return catalogSignatures.single()
            }
            val knownCatalogQuality = HdrPackageParser.parseModelTier(context.catalogQualityId)
            if (context.source == UpdateSource.CATALOG &&
                knownCatalogQuality != ModelTier.UNKNOWN
            ) {
                return knownCatalogQuality.key
            }
            // Fall back to guessing the tier from the pack's name
            val lowerName = displayName.lowercase(Locale.ROOT).replace('_', '-')
            // Branch order matters: "premium-high" and "embedded-premium" both contain "premium",
            // so the high tier must be tested before the plain premium branch.
            return when {
                lowerName.contains("premiumhigh") ||
                    lowerName.contains("premium-high") ||
                    lowerName.contains("embedded-premium") -> "premium-high"

                lowerName.contains("embedded-high") ||
                    lowerName.contains("155mrf22") ||
                    lowerName.contains("premium") -> "premium"

                // The "-pro-" test needs hyphens on both sides, so a word like "profile" does not
                // select "plus".
                lowerName.contains("embedded-pro") ||
                    lowerName.contains("plus") ||
                    lowerName == "pro" ||
                    lowerName.contains("-pro-") ||
                    lowerName.contains("dri80") ||
                    lowerName.contains("1175mrf22") -> "plus"

                lowerName.contains("embedded-compact") ||
                    lowerName.contains("compact") ||
                    lowerName.contains("bet3") -> "compact"
                else -> null
            }
        }

        /**
         * Recursively gathers regular files for hashing. A symlink at any depth aborts the walk,
         * and the check runs before the type tests. Folders named ".engine" and files named
         * ".vocalizer-import-source" are left out at every level, so they never change a pack's
         * hash.
         */
        @JvmStatic
        fun collectFiles(directory: File, result: ArrayList<File>) {
            val children = directory.listFiles()
                ?: throw IOException("无法读取已导入的语音包")
            for (child in children) {
                if (Files.isSymbolicLink(child.toPath())) {
                    throw IOException("语音目录含有符号链接")
                }
                when {
                    child.isDirectory && child.name != ".engine" ->
                        collectFiles(child, result)
                    child.isFile && child.name != ".vocalizer-import-source" ->
                        result.add(child)
                }
            }
        }

        /**
         * NOFOLLOW_LINKS means a symlink to a directory is removed as a link and never descended
         * into. deleteIfExists makes a missing path a no-op.
         */
        @JvmStatic
        fun deleteRecursively(path: Path) {
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
                Files.newDirectoryStream(path).use { entries ->
                    for (entry in entries) {
                        deleteRecursively(entry)
                    }
                }
            }
            Files.deleteIfExists(path)
        }

        /**
         * Any failure reported by scanTree aborts the import and lists the file names in the
         * message. Otherwise every root found is appended to result.
         */
        @JvmStatic
        fun collectVoiceFiles(directory: File, result: ArrayList<File>) {
            val scan = VoicePackUtils.scanTree(directory, 0)
            if (scan.failures.isNotEmpty()) {
                throw IOException(
                    "语音包缺少数据文件：" +
                        scan.failures.joinToString(transform = File::getName)
                )
            }
            result.addAll(scan.roots)
        }

        // SHA-256 over every file's relative path, length and content, in sorted order
        @JvmStatic
        fun computeDirectoryHash(directory: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val files = ArrayList<File>()
            collectFiles(directory, files)
            // All files share the directory prefix, so sorting by absolute path orders them by
            // relative path and makes the hash independent of listing order.
            files.sortWith(compareBy<File> { file -> file.absolutePath })
            // Example: for "/v/a" this is 4 + 1 = 5, so "/v/a/x/y.bin" becomes "x/y.bin".
            val rootLength = directory.absolutePath.length + File.separator.length
            val buffer = ByteArray(65536)
            // Each record is a length-prefixed path, an 8-byte length and then the raw bytes.
            // Framing the records this way keeps file boundaries from blurring between different
            // trees.
            DataOutputStream(DigestOutputStream(nullSink, digest)).use { output ->
                for (file in files) {
                    output.writeUTF(
                        file.absolutePath
                            .substring(rootLength)
                            .replace(File.separatorChar, '/')
                    )
                    output.writeLong(file.length())
                    BufferedInputStream(FileInputStream(file)).use { input ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count == -1) {
                                break
                            }
                            output.write(buffer, 0, count)
                        }
                    }
                }
            }
            // Lowercase hex, two characters per byte, so a SHA-256 gives 64 characters.
            return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        }
    }

    @JvmField
    val voicesDir: File = voicesDir.absoluteFile
    /**
     * 4294967296 is 2^32, so the limit is 4 GiB. It applies both to the copied archive and to the
     * total extracted bytes.
     */
    @JvmField
    val maxArchiveBytes = 4294967296L
    @JvmField
    val maxEntries = 50000

    /**
     * A null stream is reported as an IOException. A stream of exactly maxArchiveBytes is
     * accepted, and one more byte aborts. A partial file is left for the caller's cleanup.
     */
    fun copyWithLimit(input: InputStream?, output: File) {
        val safeInput = input ?: throw IOException("无法打开 ZIP 文件")
        val buffer = ByteArray(65536)
        var total = 0L
        BufferedOutputStream(FileOutputStream(output)).use { sink ->
            while (true) {
                val count = safeInput.read(buffer)
                if (count == -1) {
                    break
                }
                total += count.toLong()
                if (total > maxArchiveBytes) {
                    throw IOException("ZIP 文件超过大小限制")
                }
                sink.write(buffer, 0, count)
            }
        }
    }

    // Extracts the archive while rejecting unsafe paths, oversized content and corrupt entries
    fun unzipSafely(archive: File, destination: File) {
        // The trailing separator stops a sibling such as "/x/dest2" from passing the prefix check
        // made for "/x/dest".
        val destinationPath = destination.canonicalPath + File.separator
        val seen = HashSet<String>()
        var entryCount = 0
        var totalBytes = 0L
        val buffer = ByteArray(65536)
        ZipFile(archive).use { zip ->
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                // Pre-increment, so entry number 50001 is the first one rejected.
                if (++entryCount > maxEntries) {
                    throw IOException("ZIP 文件项目过多")
                }
                // Backslashes are normalized first, so "a\..\b" is caught by the same ".." and
                // prefix checks.
                val rawName = entry.name.replace('\\', '/')
                // Rejects empty, very long and absolute names, any colon (which covers drive
                // letters) and control characters before any file is touched.
                if (rawName.isEmpty() ||
                    rawName.length > 4096 ||
                    rawName.startsWith('/') ||
                    rawName.contains(':') ||
                    rawName.any { char -> char.code < 32 || char.code == 127 }
                ) {
                    throw IOException("ZIP 中的路径无效")
                }
                // A directory entry such as "a/b/" splits into a trailing empty component, which
                // also counts toward the 64-level limit.
                val components = rawName.split('/')
                if (components.size > 64) {
                    throw IOException("ZIP 目录层级过深")
                }
                if (components.any(".."::equals)) {
                    throw IOException("ZIP 路径越界")
                }
                val outputFile = File(destination, rawName)
                // The canonical form also resolves "." segments and symlinks already inside the
                // destination, so the prefix check covers what the ".." test cannot.
                val outputPath = outputFile.canonicalPath
                if (!outputPath.startsWith(destinationPath)) {
                    throw IOException("ZIP 路径越界")
                }
                // Keyed on the canonical path, so "a/b", "a/./b" and a repeated "dir/" entry all
                // count as the same path.
                if (!seen.add(outputPath)) {
                    throw IOException("ZIP 含有重复路径")
                }
                if (entry.isDirectory) {
                    if (!outputFile.isDirectory && !outputFile.mkdirs()) {
                        throw IOException("无法创建 ZIP 目录")
                    }
                    continue
                }
                // An unknown size is -1 and never exceeds the remaining budget, so such entries
                // rely only on the streaming check. Subtracting keeps the comparison within Long
                // range.
                if (entry.size > maxArchiveBytes - totalBytes) {
                    throw IOException("ZIP 解压大小超过限制")
                }
                val parent = outputFile.parentFile
                    ?: throw IOException("ZIP path has no parent")
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("无法创建 ZIP 目录")
                }
                val crc = CRC32()
                var entryBytes = 0L
                zip.getInputStream(entry).buffered().use { input ->
                    FileOutputStream(outputFile).buffered().use { sink ->
                        while (true) {
                            val count = input.read(buffer)
                            if (count == -1) {
                                break
                            }
                            totalBytes += count.toLong()
                            entryBytes += count.toLong()
                            // Counts the bytes actually inflated, which catches entries whose
                            // declared size is too small.
                            if (totalBytes > maxArchiveBytes) {
                                throw IOException("ZIP 解压大小超过限制")
                            }
                            crc.update(buffer, 0, count)
                            sink.write(buffer, 0, count)
                        }
                    }
                }
                // A size or CRC of -1 means the header did not declare it, so only declared values
                // are checked. A mismatched file has already been written and is removed by the
                // caller's cleanup.
                if ((entry.size >= 0 && entryBytes != entry.size) ||
                    (entry.crc >= 0 && crc.value != entry.crc)
                ) {
                    throw IOException("ZIP 文件校验失败")
                }
            }
        }
    }

    /**
     * Converts the MSI to a temporary ZIP next to voicesDir and feeds it to importVoicePacks. The
     * nested call takes the same monitor again, which Kotlin's reentrant locks allow. A null input
     * raises IllegalArgumentException from requireNotNull.
     */
    @Synchronized
    fun importArchive(input: InputStream?, sourceName: String?, context: VoicePackImportContext): VoiceSet {
        val parent = voicesDir.parentFile
            ?: throw IOException("Voices directory has no parent")
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Cannot create resource directory")
        }
        val temporaryZip = File.createTempFile(".msi-voice-", ".zip", parent)
        try {
            VoicePackUtils.extractMsiToZip(requireNotNull(input), temporaryZip)
            return FileInputStream(temporaryZip).use { zipInput ->
                val zipName = (sourceName ?: "voice-pack.msi")
                    .replace(Regex("(?i)\\.msi$"), ".zip")
                importVoicePacks(zipInput, zipName, context)
            }
        } finally {
            // Runs on success and failure, so the converted ZIP never outlives the call.
            temporaryZip.delete()
        }
    }

    @Synchronized
    fun importVoicePacks(input: InputStream?, sourceName: String?, context: VoicePackImportContext): VoiceSet {
        val parent = voicesDir.parentFile
            ?: throw IOException("Voices directory has no parent")
        // Both paths are checked before any directory is created or written through them.
        if (Files.isSymbolicLink(voicesDir.toPath()) ||
            Files.isSymbolicLink(parent.toPath())
        ) {
            throw IOException("语音目录不能是符号链接")
        }
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("Cannot create resource directory")
        }
        if (!voicesDir.isDirectory && !voicesDir.mkdirs()) {
            throw IOException("Cannot create voices directory")
        }
        // The work directory sits beside voicesDir under the same parent.
        val workDirectory = Files.createTempDirectory(parent.toPath(), ".voice-import-")
        // Set only after every root has been handled. It tells the catch block whether the
        // installed packs must be rolled back.
        var installed = false
        val installedPaths = ArrayList<Path>()
        val result = try {
            val archive = workDirectory.resolve("archive.zip").toFile()
            copyWithLimit(input, archive)
            val staging = workDirectory.resolve("content").toFile()
            if (!staging.mkdir()) {
                throw IOException("Cannot create staging directory")
            }
            unzipSafely(archive, staging)
            val stagedRoots = ArrayList<File>()
            collectVoiceFiles(staging, stagedRoots)
            if (stagedRoots.isEmpty()) {
                throw IOException("ZIP 中没有可识别的语音包")
            }
            val existing = LinkedHashMap<String, File>()
            // Symlinked entries are left out, so collectFiles is never asked to hash through one
            // here.
            val directories = voicesDir.listFiles()?.filter { candidate ->
                candidate.isDirectory && !Files.isSymbolicLink(candidate.toPath())
            }
                ?: throw IOException("Cannot read voices directory")
            for (directory in directories) {
                val signature = computeDirectoryHash(directory)
                // putIfAbsent keeps the first listed folder when two existing folders have
                // identical content.
                existing.putIfAbsent(signature, directory.absoluteFile)
            }

            var skipped = 0
            val skippedDirectories = LinkedHashMap<String, File>()
            for (selectedRoot in stagedRoots) {
                val signature = computeDirectoryHash(selectedRoot)
                val duplicate = existing[signature]
                // Identical content is skipped and counted, and each existing folder is reported
                // at most once however many roots match it.
                if (duplicate != null) {
                    skipped++
                    skippedDirectories.putIfAbsent(
                        duplicate.absolutePath,
                        duplicate,
                    )
                    continue
                }

                val archiveRootName = selectedRoot.name
                // When the archive has the pack at its top level, the root is the staging folder
                // itself, so the name comes from the source file instead.
                val baseName = sanitizeFileName(
                    if (selectedRoot == staging) sourceName else archiveRootName
                )
                // The hint text joins the folder name and the sanitized source name, so a tier
                // hint in either one can match.
                val quality = detectQuality(
                    selectedRoot,
                    "$baseName ${sanitizeFileName(sourceName)}",
                    context,
                )
                val targetBase = if (!quality.isNullOrBlank()) {
                    // Re-sanitized to keep the 100-character cap. Example: "Anna" with "premium"
                    // becomes "Anna-quality-premium".
                    sanitizeFileName("$baseName-quality-$quality")
                } else {
                    baseName
                }
                var target = File(voicesDir, targetBase)
                var suffix = 2
                // Example: if "Anna" exists, the next tries are "Anna-2", then "Anna-3", and so
                // on.
                while (target.exists()) {
                    target = File(voicesDir, "$targetBase-$suffix")
                    suffix++
                }
                Files.move(selectedRoot.toPath(), target.toPath())
                // The path is recorded right after the move, so a failure while writing the marker
                // still rolls this pack back.
                installedPaths.add(target.toPath())
                context.writeImportMarker(target)
                // Registering the new pack means a second identical root in the same archive is
                // skipped as a duplicate of this one.
                existing[signature] = target.absoluteFile
            }
            installed = true
            val imported = installedPaths.map(java.nio.file.Path::toFile)
            val duplicates = skippedDirectories.values.toList()
            VoiceSet(skipped, imported, context, duplicates)
        } catch (error: Throwable) {
            // Undo partially installed packs when the install loop did not finish
            if (!installed) {
                for (installedPath in installedPaths) {
                    deleteRecursively(installedPath)
                }
            }
            // Catching Throwable means errors as well as exceptions clean up the work directory
            // before they are rethrown.
            deleteRecursively(workDirectory)
            throw error
        }
        // Runs outside the try, so a failure here propagates without rolling back the installed
        // packs.
        deleteRecursively(workDirectory)
        return result
    }
}
