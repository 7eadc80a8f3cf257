/*
 * Scans a voice pack folder for header files and turns each HEADER element in them into a
 * VoiceMetadata record. listHdrFiles walks the folder through collectPipelineFiles, and
 * parseHdrFiles reads each file it returns. For each file, parseHdrFiles rejects DTDs, parses the
 * XML and works out a voice name, quality and three-letter language and country for every pipeline
 * header. It then drops duplicate records across all files. findMatchingHdr and getFirstHdr choose
 * one of those records, and the remaining functions are stateless helpers for Bundles, the import
 * marker file, model tiers and small number formatting.
 */
package scrolling

import android.os.Bundle
import app.langid.LanguageTags
import app.voice2.ModelTier
import app.voice2.NodeListAdapter
import app.voice2.UpdateSource
import app.voice2.VoiceCatalogIdentity
import app.voice2.VoiceMetadata
import app.voice2.VoicePackImportContext
import tts.vocalizer.voice.VoiceEntry
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.io.StringWriter
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.nio.charset.UnsupportedCharsetException
import java.nio.file.Files
import java.util.Locale
import java.util.TreeSet
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import app.tts.service.SortComparator

/** Finds and parses the HDR pipeline descriptions of an installed voice pack. */
object HdrPackageParser {
    /**
     * Deepest folder nesting collectPipelineFiles will enter; the pack root is depth 0, so
     * anything below 64 nested levels is ignored without error.
     */
    private const val MAX_SCAN_DEPTH: Int = 64

    @JvmStatic
    fun listHdrFiles(dir: File?): List<File> {
        // A null, missing or non-directory root yields an empty list, which parseHdrFiles later
        // turns into its "no valid pipeline" error.
        if (dir == null || !dir.isDirectory) return emptyList<File>()
        val out = ArrayList<File>()
        // The set of canonical paths is shared by the whole walk so a folder reached twice is
        // scanned once.
        collectPipelineFiles(dir, out, 0, HashSet<String>())
        return out.sortedWith(SortComparator(7, this))
    }

    /** The order listHdrFiles sorts by: broker.hdr first, then other .hdr files, then everything else. */
    fun hdrFileOrder(f: File): Int =
            if (f.name.equals("broker.hdr", ignoreCase = true)) 0
            else if (f.name.lowercase().endsWith(".hdr")) 1
            else 2

    @JvmStatic
    @Throws(IOException::class)
    fun parseHdrFiles(root: File, vslex: VoiceCatalogIdentity?): ArrayList<VoiceMetadata> {
        val results = ArrayList<VoiceMetadata>()
        val signatures = HashSet<String>()

        for (hdr in listHdrFiles(root)) {
            val fileSize = hdr.length()
            // Size must be between 1 byte and 1 MiB inclusive, so an empty file aborts the whole
            // parse, not just that file.
            if (fileSize !in 1..1024L * 1024) throw IOException("hdr 配置文件大小无效")

            var bytes = Files.readAllBytes(hdr.toPath())
            // ISO-8859-1 maps every byte to one char, so the DTD check sees the raw bytes even
            // when the file is UTF-8 or UTF-16, and NUL removal lets UTF-16 text still match the
            // pattern.
            val xml = String(bytes, StandardCharsets.ISO_8859_1).replace("\u0000", "")

            if (VoiceMetadata.doctypePattern.containsMatchIn(xml)) {
                throw IOException("HDR 不允许 DTD 或实体声明")
            }

            // Drop anything in front of the XML declaration or the root element
            val text = String(bytes, StandardCharsets.ISO_8859_1)
            // This text keeps NUL characters, so with ISO-8859-1 each char index equals the byte
            // offset used by copyOfRange below.
            val startIndex = listOf(
                text.indexOf("<?xml", ignoreCase = true),
                text.indexOf("<NUANCE", ignoreCase = true)
            ).filter { it >= 0 }.minOrNull()
            // For example, three stray bytes before "<?xml" give startIndex 3 and the parser then
            // starts at the declaration; at index 0 or not found the bytes are kept as they are.
            if (startIndex != null && startIndex > 0) bytes = bytes.copyOfRange(startIndex, bytes.size)

            val document = try {
                parseXmlDocument(bytes)
            } catch (e: Exception) {
                throw IOException("hdr 配置文件格式错误", e)
            }

            // If no element is named exactly HEADER, a case-insensitive walk from the root element
            // is used instead.
            var sections: NodeList = document.getElementsByTagName("HEADER")
            if (sections.length <= 0) sections = getElementsByName(document.documentElement, "HEADER")

            val sectionMetadata = ArrayList<VoiceMetadata>()
            for (i in 0 until sections.length) {
                val header = sections.item(i) as Element
                val brokerString = header.getChildText("BROKERSTRING")
                // A header with no broker string is kept; one whose broker string does not start
                // with "pipeline/" is skipped.
                if (brokerString.isNotEmpty() && !brokerString.lowercase().startsWith("pipeline/"))
                    continue

                val language = header.getChildText("language")
                val languageCode = header.getChildText("langcode")
                val languageTag = header.getChildText("langietf")
                val feVoice = firstNonBlank(header.getChildText("voice"), header.getChildText("fevoice"))
                val operatingPoint = header.getChildText("voiceoperatingpoint")
                val quality = firstNonBlank(operatingPoint, header.getChildText("voicemodel"))
                // Missing or non-numeric numbers become 0; the sample rate is range-checked later.
                val sampleRate = header.getChildText("frequencyhz").trimmed().toIntOrNull() ?: 0
                val priority = header.getChildText("PRIORITY").trimmed().toIntOrNull() ?: 0

                // Without a voice name, take one from the file name or else from the pack folder name
                val fallbackVoice = if (feVoice.isBlank()) {
                    // Strips one trailing ".hdr.asset", ".hdr" or "_hdr" in any case, then splits
                    // on runs of '_' or '-' and takes the first piece isVoiceNameCandidate
                    // accepts, so a piece "ava" becomes "Ava".
                    val cleanedName = Regex("(?i)(\\.hdr\\.asset|\\.hdr|_hdr)$").replace(hdr.name, "")
                    val nameCandidate = Regex("[_-]+").split(cleanedName).firstOrNull { isVoiceNameCandidate(it) }

                    var fromName: String? = if (nameCandidate != null) capitalize(nameCandidate) else null
                    if (nameCandidate == null) {
                        // The folder name is only tried when no piece of the file name qualifies;
                        // if neither does, the voice stays empty.
                        val dirName: String? = root.name
                        if (dirName != null) {
                            val dirNameCandidate = Regex("[_-]+").split(dirName).firstOrNull { isVoiceNameCandidate(it) }
                            if (dirNameCandidate != null) fromName = capitalize(dirNameCandidate)
                        }
                    }

                    fromName ?: ""
                } else feVoice

                // The catalog identity is applied only to Chinese dialect headers that already
                // have a voice name and an operating point or model.
                val qualityEntry = if (vslex != null &&
                    isChineseDialect(language, languageCode, languageTag, brokerString) &&
                    fallbackVoice.isNotBlank() && (operatingPoint.isNotBlank() || quality.isNotBlank())
                ) vslex else null

                val resolvedVoice = if (fallbackVoice.isNotBlank()) fallbackVoice else qualityEntry?.voice?.sourceName ?: ""
                // Multilanguage catalog voices get a "-Ml" suffix unless the name already ends in
                // "ml" after '-', '_' or space, or in "multilanguage"; "Ava" becomes "Ava-Ml"
                // while "Ava_ml" is kept.
                val displayVoice = if (qualityEntry != null && qualityEntry.voice.multilanguage && resolvedVoice.isNotBlank()) {
                    if (Regex("(?i)(?:[-_ ]ml|multi[- ]?language)$").containsMatchIn(resolvedVoice)) resolvedVoice else "$resolvedVoice-Ml"
                } else resolvedVoice

                if (displayVoice.isEmpty()) throw IOException("hdr 配置文件缺少语音名称")

                val components = getElementsByName(header, "COMPONENT")
                // Component ids are trimmed and lower-cased and collected into a set, so
                // duplicates collapse and the vauto check can compare case-insensitively.
                val componentIds = (0 until components.nodes.size)
                    .map { components.item(it).textContent.trimmed().lowercase() }
                    .toSet()
                val dataPackageName = header.getChildText("datapackagename")
                // For the vauto layout, language codes SPE and SPM yield a Spanish tag that is
                // tried right after the header's own tag; any other code gives an empty label,
                // which the locale loop skips.
                val vautoLabel = if (matchesVautoPipeline(hdr, language, displayVoice, quality, sampleRate, dataPackageName, brokerString, componentIds)) {
                    when (languageCode.uppercase()) {
                        "SPE" -> "es-ES"
                        "SPM" -> "es-MX"
                        else -> ""
                    }
                } else ""

                // The order here is the lookup priority: header tag, vauto label, language code,
                // language name, file name, then pack folder name.
                val localeCandidates = arrayOf<String?>(languageTag, vautoLabel, languageCode, language, hdr.name, root.name)
                val qualityTokens = listOfNotNull(*localeCandidates)
                    .joinToString(" ")
                    .lowercase()
                val shanghainTokens = listOf("shanghainese", "shanghai chinese", "shanghai", "shc")
                // Any of these substrings anywhere in the joined candidates fixes the locale to
                // zho/CHN before any tag parsing.
                val isShanghainQuality = shanghainTokens.any { qualityTokens.contains(it) }

                var locale: Array<String>? = if (isShanghainQuality) {
                    arrayOf("zho", "CHN")
                } else {
                    var foundLocale: Array<String>? = null
                    for (candidate in localeCandidates) {
                        if (candidate == null || candidate.isBlank()) continue
                        // The parsed result is used as a mutable pair of language and country
                        // parts.
                        val parsed = LanguageTags.splitLocaleTag(candidate)
                        if (parsed != null && parsed[0].isNotEmpty()) {
                            if (parsed[0].equals("iii", ignoreCase = true)) {
                                foundLocale = arrayOf("zho", "CHN")
                                break
                            }
                            // An empty country is filled from the default that splitLocaleTag
                            // gives for the language part alone.
                            if (parsed[1].isEmpty()) parsed[1] = LanguageTags.splitLocaleTag(parsed[0])?.get(1) ?: ""
                            // Only a three-letter upper-case country is accepted; otherwise the
                            // same candidate is retried by keyword below.
                            if (Regex("[A-Z]{3}").matches(parsed[1])) {
                                foundLocale = parsed
                                break
                            }
                        }
                        val cleaned = candidate.lowercase()
                        foundLocale = when {
                            cleaned.contains("english") -> {
                                when {
                                    // An English name without a recognised country word falls back
                                    // to USA.
                                    listOf("american", "united states", "u.s.", "usa").any { cleaned.contains(it) } -> arrayOf("eng", "USA")
                                    listOf("british", "united kingdom", "u.k.", "uk").any { cleaned.contains(it) } -> arrayOf("eng", "GBR")
                                    else -> arrayOf("eng", "USA")
                                }
                            }
                            listOf("sichuan", "sichuanese", "dongbei", "northeast", "northeastern", "northeast chinese", "northeastern chinese",
                                "shaanxi", "shanxi chinese", "mandarin chinese", "chinese mandarin", "mandarin taiwanese", "taiwanese mandarin")
                                .any { cleaned.contains(it) } || cleaned == "sic" || cleaned == "iii" || cleaned.contains("chinese") || cleaned.contains("mandarin") -> {
                                arrayOf("zho", "CHN")
                            }
                            else -> {
                                var chineseFound: Array<String>? = null
                                // As a last resort each word of the candidate, split on anything
                                // other than lower-case letters, digits and '-', is parsed as a
                                // tag; the first with a three-letter country wins.
                                for (word in Regex("[^a-z0-9-]+").split(cleaned)) {
                                    val wordLocale = LanguageTags.splitLocaleTag(word)
                                    when {
                                        wordLocale != null && wordLocale[0].equals("iii", ignoreCase = true) -> {
                                            chineseFound = arrayOf("zho", "CHN")
                                            break
                                        }
                                        wordLocale != null && Regex("[A-Z]{3}").matches(wordLocale[1]) -> {
                                            chineseFound = wordLocale
                                            break
                                        }
                                    }
                                }
                                chineseFound
                            }
                        }
                        // The first candidate that yields a locale ends the loop, so later
                        // candidates such as file or folder names are never consulted.
                        if (foundLocale != null) break
                    }
                    foundLocale
                }

                if (locale == null) {
                    // Without a parsed locale the catalog identity supplies it; with neither, the
                    // pack is rejected.
                    locale = if (qualityEntry != null) {
                        val language3 = qualityEntry.language3
                        val country3 = qualityEntry.country3 ?: (LanguageTags.splitLocaleTag(language3)?.get(1) ?: "")
                        arrayOf(language3, country3)
                    } else null
                    if (locale == null) throw IOException("无法识别语音包语言")
                }

                // When a catalog identity applies, its language and country override whatever the
                // header gave.
                val resolvedLanguageCode = qualityEntry?.language3 ?: locale[0]
                // Country falls back in order: catalog, the parsed country if it is three
                // upper-case letters, then the default country of the language code.
                val resolvedCountryCode = qualityEntry?.country3
                    ?: locale[1].takeIf { Regex("[A-Z]{3}").matches(it) }
                    ?: LanguageTags.splitLocaleTag(resolvedLanguageCode)?.get(1)
                    ?: ""

                if (resolvedLanguageCode.isEmpty() || resolvedCountryCode.isEmpty()) throw IOException("无法识别语音包语言")

                // Rates outside 8000 to 192000 Hz are stored as 0.
                val safeSampleRate = sampleRate.takeIf { it in 8000..192000 } ?: 0
                // The serialized header is only used when the file holds several headers; there,
                // self-closing elements are expanded, so "<PRIORITY/>" becomes
                // "<PRIORITY></PRIORITY>", and the result is wrapped in its own NUANCE document.
                val headerXml = StringWriter().use { writer ->
                    try {
                        val transformer = TransformerFactory.newInstance().newTransformer()
                        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes")
                        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
                        transformer.transform(DOMSource(header), StreamResult(writer))
                    } catch (e: Exception) {
                        throw IOException("无法读取 HDR 管线", e)
                    }
                    writer.toString()
                }

                // A single header keeps the original file text, several are each wrapped in their own document
                val outputXml = if (sections.length == 1) {
                    // The trimmed bytes are decoded, so any junk cut off before the declaration is
                    // also absent from the stored text.
                    decodeXmlText(bytes)
                } else {
                    "<?xml version=\"1.0\"?>\n<NUANCE>\n<VERSION>NUAN_1.0</VERSION>\n" +
                        headerXml.replace(Regex("<([A-Za-z][A-Za-z0-9_:-]*)\\s*/>"), "<$1></$1>") +
                        "\n</NUANCE>\n"
                }

                sectionMetadata += VoiceMetadata(hdr, language.trimmed(), languageCode.trimmed(), languageTag.trimmed(),
                    displayVoice, quality.trimmed(), operatingPoint, dataPackageName, brokerString, outputXml, safeSampleRate, priority,
                    resolvedLanguageCode, resolvedCountryCode, componentIds)
            }

            // Records are deduplicated across every file by six fields joined with '|'; since
            // files arrive in listHdrFiles order, the first file's record wins.
            sectionMetadata.forEach { metadata: VoiceMetadata ->
                val signature = listOf(metadata.defaultLanguage, metadata.defaultCountry, metadata.variant, metadata.model,
                    metadata.label, metadata.extra).joinToString("|")
                if (signatures.add(signature)) results.add(metadata)
            }
        }

        // Thrown when no file exists or every header was skipped.
        if (results.isEmpty()) throw IOException("语音包缺少有效的 HDR 语音管线")
        return results
    }

    @JvmStatic
    @Throws(IOException::class)
    fun findMatchingHdr(root: File, voice: VoiceEntry, vslex: VoiceCatalogIdentity?): VoiceMetadata {
        // This parses the whole pack again on every call; any parse error propagates before
        // matching starts.
        val candidates = parseHdrFiles(root, vslex)
        for (hdr in candidates) {
            // With a catalog identity the language check is skipped entirely.
            val languageSample = vslex != null || (hdr.defaultLanguage == voice.lang3 && hdr.defaultCountry == voice.country3)
            val modelMatch = hdr.model.equals(voice.model, ignoreCase = true) || vslex?.qualityModel?.equals(hdr.model, ignoreCase = true) == true
            // Variant must always match; the model check is waived when the pack holds exactly one
            // record.
            if (hdr.variant.equals(voice.variant, ignoreCase = true) && languageSample && (modelMatch || candidates.size == 1)) {
                return hdr
            }
        }
        throw IOException("HDR 中没有对应的发音人及品质")
    }

    @JvmStatic
    @Throws(IOException::class)
    fun getFirstHdr(root: File, vslex: VoiceCatalogIdentity?): VoiceMetadata {
        // The first record after deduplication; parseHdrFiles throws rather than returning an
        // empty list, so index 0 always exists.
        return parseHdrFiles(root, vslex)[0]
    }

    private fun collectPipelineFiles(dir: File, out: ArrayList<File>, depth: Int, scanned: HashSet<String>) {
        // A root or nested folder that is a symlink, too deep, or unreadable is skipped silently.
        if (depth > MAX_SCAN_DEPTH || Files.isSymbolicLink(dir.toPath()) || !dir.isDirectory || !dir.canRead()) return

        val realPath = dir.canonicalPath
        // Canonical paths stop a folder being scanned twice when it is reached by more than one
        // path.
        if (!scanned.add(realPath)) return

        // A null listing, as returned by File.listFiles on an I/O error, aborts the whole scan.
        val children = dir.listFiles() ?: throw IOException("无法读取语音包目录")
        for (child in children) {
            // A symlink inside the pack fails the scan, unlike the silent skip for the folder
            // being entered.
            if (Files.isSymbolicLink(child.toPath())) {
                throw IOException("语音包目录含有符号链接")
            } else if (child.isDirectory && child.name != ".engine") {
                collectPipelineFiles(child, out, depth + 1, scanned)
            } else if (!child.isFile) {
                continue
            } else {
                val name = child.name.lowercase()
                // Matching is on the lower-cased name, so "Broker.HDR" and "voice_HDR" are both
                // collected, along with any "pipeline.jet".
                if (name == "pipeline.jet" || name == "broker.hdr" || name == "broker.hdr.asset" || name.endsWith(".hdr") || name.endsWith(".hdr.asset") || name.endsWith("_hdr")) {
                    out.add(child)
                }
            }
        }
    }

    @JvmStatic
    fun voiceToBundle(voice: VoiceEntry): Bundle {
        val bundle = Bundle()
        bundle.putString("id", voice.id)
        bundle.putString("lang", voice.lang3)
        bundle.putString("country", voice.country3)
        bundle.putString("variant", voice.variant)
        bundle.putString("bridge", voice.bridge)
        bundle.putString("tag", voice.tag)
        bundle.putString("model", voice.model)
        bundle.putInt("rate", voice.sampleRate)
        // The "quality" key carries the priority number and "qualityId" carries the tier;
        // voiceFromBundle reads the same keys back.
        bundle.putInt("quality", voice.priority)
        bundle.putString("qualityId", voice.tier)
        return bundle
    }

    @JvmStatic
    fun voiceFromBundle(value: Bundle): VoiceEntry {
        // Missing string keys become empty strings and missing int keys read as 0 from
        // Bundle.getInt.
        return VoiceEntry(
            value.getString("id") ?: "",
            value.getString("lang") ?: "",
            value.getString("country") ?: "",
            value.getString("variant") ?: "",
            value.getString("bridge") ?: "",
            value.getString("tag") ?: "",
            value.getString("model") ?: "",
            value.getInt("rate"),
            value.getInt("quality"),
            value.getString("qualityId") ?: ""
        )
    }

    /** Recognizes the "vauto_pipeline_*.hdr" layout whose broker string is pipeline/lang/voice/kHz/model/text/pcm. */
    fun matchesVautoPipeline(path: File, language: String, voice: String, model: String, sampleRate: Int, dataPackageName: String, brokerString: String, components: Set<String>): Boolean {
        // A data package name rules the vauto layout out.
        if (!path.name.startsWith("vauto_pipeline_", ignoreCase = true) ||
            !path.name.endsWith(".hdr", ignoreCase = true) ||
            dataPackageName.isNotEmpty()
        ) return false

        // Example: sample rate 22050 and broker string
        // "pipeline/<language>/<voice>/22/<model>/text/pcm" match, since 22050 / 1000 is 22 by
        // integer division.
        val parts = brokerString.split('/')
        if (parts.size != 7 ||
            !parts[0].equals("pipeline", ignoreCase = true) ||
            !parts[1].equals(language, ignoreCase = true) ||
            !parts[2].equals(voice, ignoreCase = true) ||
            parts[3].toIntOrNull() != sampleRate / 1000 ||
            sampleRate <= 0 ||
            !parts[4].equals(model, ignoreCase = true) ||
            !parts[5].equals("text", ignoreCase = true) ||
            !parts[6].equals("pcm", ignoreCase = true)
        ) return false

        // Both selection and synthesis components must be listed, in the lower-cased form
        // collected by parseHdrFiles.
        return components.containsAll(setOf("uselect/bet1", "synth/bet1"))
    }

    /** Reads the key=value marker file that records where an imported pack came from. */
    @JvmStatic
    fun voiceToBundleOrThrow(file: File?): VoicePackImportContext? {
        // A missing folder or marker file returns null, not an exception.
        if (file == null || !file.isDirectory) return null
        val sourceFile = File(file, ".vocalizer-import-source")
        if (!sourceFile.isFile) return null

        val fields = try {
            Files.readAllLines(sourceFile.toPath(), StandardCharsets.UTF_8).mapNotNull { line ->
                val equalsIndex = line.indexOf('=')
                // Lines without '=' or starting with '=' are ignored; both sides are trimmed, and
                // with repeated keys the last line wins in toMap.
                if (equalsIndex <= 0) null else line.substring(0, equalsIndex).trimmed() to line.substring(equalsIndex + 1).trimmed()
            }.toMap()
        } catch (e: IOException) {
            return null
        }

        // An absent or unrecognised source value makes the whole marker count as absent.
        val source = when (fields["source"]?.lowercase()) {
            "manual", "user" -> UpdateSource.MANUAL
            "catalog", "download", "downloaded" -> UpdateSource.CATALOG
            else -> return null
        }
        // Missing package or quality ids become empty strings.
        return VoicePackImportContext(source, fields["packageId"] ?: "", fields["catalogQualityId"] ?: "")
    }

    private fun parseXmlDocument(bytes: ByteArray): Document {
        val factory = DocumentBuilderFactory.newInstance()
        factory.setNamespaceAware(false)
        // Entity references are not expanded, and the resolver below returns empty input for any
        // external entity the parser requests.
        factory.setExpandEntityReferences(false)
        val builder = factory.newDocumentBuilder()
        // External entities resolve to nothing
        builder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
        return builder.parse(InputSource(bytes.inputStream()))
    }

    /** Tells whether the header describes a Chinese dialect voice rather than a standard language voice. */
    fun isChineseDialect(language: String, languageCode: String, languageTag: String, brokerString: String): Boolean {
        // Any of these words anywhere in the joined, lower-cased fields marks a dialect at once.
        val text = "$language $languageCode $languageTag $brokerString".lowercase()
        if (listOf("dongbei", "northeast", "northeastern", "sichuan", "sichuanese", "shaanxi", "shanxi chinese", "shanghainese", "shanghai", "dialect", "dongmei", "fangfang", "haohao", "lulu", "shc").any { text.contains(it) }) {
            return true
        }
        // These four codes are always treated as dialects.
        if (languageCode.trimmed().uppercase() !in setOf("DOC", "SIC", "SXC", "III")) {
            val codeParts = LanguageTags.splitLocaleTag(languageCode)
            // For other codes, the header counts as standard when the code is blank or parses as a
            // tag, and the language tag is blank or has a three-character country other than "WW";
            // every other case returns true.
            if (languageCode.isBlank() || codeParts != null) {
                val tagParts = LanguageTags.splitLocaleTag(languageTag)
                val tagCountry = tagParts?.getOrNull(1) ?: ""
                if (languageTag.isBlank() || tagParts != null && tagCountry.length == 3 && tagCountry != "WW") return false
            }
        }
        return true
    }

    /** Decodes the header bytes, honouring a byte order mark or the encoding in the XML declaration. */
    private fun decodeXmlText(bytes: ByteArray): String {
        val bom = when {
            // Checks for the UTF-8, UTF-16LE and UTF-16BE byte order marks, and the pair holds the
            // charset and the count of mark bytes to skip.
            bytes.size >= 3 && (bytes[0].toInt() and 255) == 239 && (bytes[1].toInt() and 255) == 187 && (bytes[2].toInt() and 255) == 191 -> StandardCharsets.UTF_8 to 3
            bytes.size >= 2 && (bytes[0].toInt() and 255) == 255 && (bytes[1].toInt() and 255) == 254 -> StandardCharsets.UTF_16LE to 2
            bytes.size >= 2 && (bytes[0].toInt() and 255) == 254 && (bytes[1].toInt() and 255) == 255 -> StandardCharsets.UTF_16BE to 2
            else -> null
        }
        if (bom != null) return String(bytes, bom.second, bytes.size - bom.second, bom.first)

        // Only the first 256 bytes are searched for an encoding declaration.
        val header = String(bytes, 0, minOf(bytes.size, 256), StandardCharsets.ISO_8859_1)
        // Without a declaration, or with an unsupported charset name, the text is decoded as
        // UTF-8.
        val charset: Charset = VoiceMetadata.encodingPattern.find(header)?.groupValues?.getOrNull(1)?.let { encoding ->
            try {
                Charset.forName(encoding)
            } catch (e: UnsupportedCharsetException) {
                StandardCharsets.UTF_8
            }
        } ?: StandardCharsets.UTF_8
        return String(bytes, 0, bytes.size, charset)
    }

    /** Text of the first matching child, looked up by exact tag name first and case-insensitively otherwise. */
    private fun Element.getChildText(tag: String): String {
        // If the tag is absent from the whole document, by exact or case-insensitive name, the
        // result is an empty string without searching this header.
        val document = ownerDocument
        var candidates: NodeList = document.getElementsByTagName(tag)
        if (candidates.length <= 0) candidates = getElementsByName(document.documentElement, tag)
        if (candidates.length != 0) {
            // Matches are searched among all descendants of this header, not just direct children:
            // first by exact name, then case-insensitively.
            val nodes = getElementsByTagName(tag)
            val first = if (nodes.length > 0) {
                nodes.item(0)
            } else {
                val matches = ArrayList<Node>()
                collectElementsByName(this, tag.lowercase(), matches)
                matches.firstOrNull()
            }
            val text = first?.textContent?.trimmed()
            if (text != null) return text
        }
        return ""
    }

    /** Adds the node and all its descendants whose lower-cased name equals [name]. */
    private fun collectElementsByName(node: Node, name: String, out: ArrayList<Node>) {
        // The starting node itself is included, in document order before its descendants.
        if (node is Element && node.nodeName.lowercase() == name) out.add(node)
        val children = node.childNodes
        for (i in 0 until children.length) {
            collectElementsByName(children.item(i), name, out)
        }
    }

    private fun getElementsByName(element: Element, name: String): NodeListAdapter {
        val out = ArrayList<Node>()
        collectElementsByName(element, name.lowercase(), out)
        return NodeListAdapter(out)
    }

    @JvmStatic
    fun leadingHeaderWords(languageCodes: Collection<String>?): TreeSet<String> {
        // Null input gives an empty set; codes whose language part is missing or empty are
        // dropped, and the rest come out sorted with no duplicates.
        val headers = TreeSet<String>()
        (languageCodes ?: emptyList<String>())
            .map { LanguageTags.splitLocaleTag(it)?.getOrNull(0) ?: "" }
            .filter { it.isNotEmpty() }
            .forEach { headers.add(it) }
        return headers
    }

    /** Share of [value] in [total] as a rounded percentage between 0 and 100. */
    @JvmStatic
    fun percentOf(value: Int, total: Int): Int {
        // Adding half of total rounds to nearest: value 1 of 3 gives (1 + 100) / 3 = 33 and 2 of 3
        // gives 67; total must be nonzero, since 0 throws ArithmeticException.
        return ((total / 2 + value * 100) / total).coerceIn(0, 100)
    }

    /** Makes a value safe for a key=value line: no line breaks or '=', at most 256 characters. */
    @JvmStatic
    fun sanitizePropertyValue(value: String): String {
        // The 256-character cut is applied after replacement, so the replacements count toward the
        // limit.
        return Regex("[\\r\\n=]").replace(value, "_").take(256)
    }

    /** Clamps [value] to 0..[max] and rounds it to the nearest multiple of [step]. */
    @JvmStatic
    fun snapToStep(value: Int, max: Int, step: Int): Int {
        // Example: value 37, max 100, step 10 gives (5 + 37) / 10 * 10 = 40; step must be nonzero.
        val clamped = value.coerceIn(0, max)
        return ((step / 2 + clamped) / step * step).coerceIn(0, max)
    }

    @JvmStatic
    fun parseModelTier(value: String?): ModelTier {
        // Input is trimmed, lower-cased and has '-' turned into '_', so "Bet2-Compact" maps to
        // BET2_COMPACT; null and unlisted values give UNKNOWN.
        return when ((value ?: "").trimmed().lowercase().replace('-', '_')) {
            "premium_high", "embedded_premium" -> ModelTier.PREMIUM_HIGH
            "embedded_high", "premium" -> ModelTier.PREMIUM
            "bet1_standard", "155mrf22" -> ModelTier.BET1_STANDARD
            "bet2", "bet2_compact" -> ModelTier.BET2_COMPACT
            "plus", "embedded_pro" -> ModelTier.PLUS
            "embedded_compact", "compact" -> ModelTier.COMPACT
            else -> ModelTier.UNKNOWN
        }
    }

    /** Three-letter language of a tag, with Nuosu and Cantonese folded into Chinese. */
    @JvmStatic
    fun normalizeLanguageCode(value: String?): String {
        // When the value does not parse as a tag, its trimmed lower-case text is used; null gives
        // an empty string.
        val code = LanguageTags.splitLocaleTag(value)?.getOrNull(0) ?: value?.trimmed()?.lowercase() ?: ""
        return if (code == "iii" || code == "yue") "zho" else code
    }

    private fun capitalize(text: String): String {
        return text.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
    }

    private fun isVoiceNameCandidate(text: String?): Boolean {
        // Only pieces of three or more ASCII letters qualify, and generic words, country codes and
        // anything that parses as a language tag are rejected.
        if (text == null || text.length < 3 || !Regex("[A-Za-z]+").matches(text)) return false
        val lower = text.lowercase()
        return lower !in setOf("embedded", "compact", "pipeline", "voice", "audio", "engine", "pro", "high") &&
            lower !in VoiceMetadata.countryCodes &&
            LanguageTags.splitLocaleTag(lower) == null
    }

    private fun String.trimmed(): String {
        return trim()
    }

    private fun firstNonBlank(first: String, second: String): String {
        // The second value is returned trimmed even when both are blank.
        return first.trimmed().takeIf { it.isNotEmpty() } ?: second.trimmed()
    }
}
