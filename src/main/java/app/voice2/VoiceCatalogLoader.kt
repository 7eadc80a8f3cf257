/*
 * Reads the bundled voice_catalog.xml asset into a snapshot of voices, their download packages and
 * language groups, merging repeated voice entries, and keeps the result in a shared cache.
 * findVoiceForFile maps an installed voice directory to one catalog voice and package by trying,
 * in order, an explicit key, a directory-name prefix, a header file found in the directory and
 * finally a unique name-and-quality substring match. buildSelection turns the matched pair into an
 * identity with a three-letter language, an optional three-letter country and a quality model.
 * loadCatalog fills the cache under a lock, while findVoiceForFile reads and fills the same
 * volatile field without it.
 */
package app.voice2

import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import app.langid.LanguageTags
import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Collections
import java.util.Locale
import scrolling.HdrPackageParser

class VoiceCatalogLoader(private val context: Context) {
    /**
     * Volatile so a snapshot stored by one thread is seen by others; once set, neither method
     * parses the asset again.
     */
    @Volatile private var cachedCatalog: VoiceCatalogSnapshot? = null

    /**
     * Returns null when the directory is missing, the catalog cannot be read or has no packages,
     * or no matching stage finds a package.
     */
    fun findVoiceForFile(voiceDir: File?, voiceKey: String?): VoiceCatalogIdentity? {
        if (voiceDir == null || !voiceDir.isDirectory) return null
        // A directory sitting directly inside ".engine" is judged by its grandparent, e.g.
        // /v/catalog-abc/.engine/x becomes /v/catalog-abc; a null parent compares as false.
        val effectiveDir = if (voiceDir.parentFile?.name.equals(".engine")) {
            voiceDir.parentFile?.parentFile ?: voiceDir
        } else {
            voiceDir
        }
        // Any exception while opening or parsing, including the schema checks in parseCatalog,
        // ends in null here, whereas loadCatalog lets it propagate.
        val catalog = runCatching {
            cachedCatalog ?: context.assets.open("voice_catalog.xml").use(::parseCatalog).also { cachedCatalog = it }
        }.getOrNull() ?: return null
        // Pairs keep catalog order, so each firstOrNull below prefers the earliest voice and
        // package.
        val packages = catalog.voices.flatMap { voice -> voice.packages.map { voice to it } }
        if (packages.isEmpty()) return null

        val packageDirName = effectiveDir.name.lowercase(Locale.ROOT)
        // A blank or whitespace-only key counts as no key.
        val normalizedKey = voiceKey?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedKey != null) {
            // Exact, case-sensitive comparison against the package id.
            packages.firstOrNull { (_, pkg) -> pkg.id == normalizedKey }?.let { (voice, pkg) ->
                return buildSelection(voice, pkg)
            }
        }
        // Prefix test on the lowercased name, e.g. id "EnUS_Ava" matches directory
        // "catalog-enus_ava-v2"; a shorter id earlier in the catalog can claim a longer name
        // first.
        packages.firstOrNull { (_, pkg) ->
            packageDirName.startsWith("catalog-${pkg.id.lowercase(Locale.ROOT)}")
        }?.let { (voice, pkg) -> return buildSelection(voice, pkg) }

        // Failure to list the directory yields an empty set, which skips the header stage and
        // leaves only the directory name for substring matching.
        val payloadNames = runCatching {
            HdrPackageParser.listHdrFiles(effectiveDir).map { it.name.lowercase(Locale.ROOT) }.toSet()
        }.getOrDefault(emptySet())
        // Headers are trimmed and lowercased before lookup, and a blank header never matches.
        if (payloadNames.isNotEmpty()) {
            packages.firstOrNull { (_, pkg) ->
                pkg.header.trim().lowercase(Locale.ROOT).let { it.isNotEmpty() && it in payloadNames }
            }?.let { (voice, pkg) -> return buildSelection(voice, pkg) }
        }

        // Directory name plus the names of the files it contains, used for substring matching.
        val merged = buildString {
            append(packageDirName)
            // The space keeps the directory name and each file name apart, e.g. "catalog-x" plus
            // "a.hdr" gives "catalog-x a.hdr".
            payloadNames.forEach {
                append(' ')
                append(it)
            }
        }
        // A voice qualifies only if its normalized name occurs in the merged text and its quality
        // tier has a marker there or in the package model, e.g. qualityId "Premium_High" becomes
        // "premium-high" and needs "premium-high" or "premiumhigh" in the text or
        // "embedded-premium" in the model; unknown tiers pass on the name alone.
        val premiumPackages = packages.filter { (voice, pkg) ->
            val normalized = voice.normalizedName.lowercase(Locale.ROOT)
            if (normalized.isEmpty() || !merged.contains(normalized)) return@filter false
            val quality = voice.qualityId.lowercase(Locale.ROOT).replace('_', '-')
            val model = pkg.modelId.lowercase(Locale.ROOT).replace('_', '-')
            when (quality) {
                "premium" -> merged.contains("embedded-high") || merged.contains("premium") || model.contains("high")
                "premium-high" -> merged.contains("premium-high") || merged.contains("premiumhigh") ||
                    model.contains("embedded-premium")
                "plus" -> merged.contains("embedded-pro") || model.contains("embedded-pro") ||
                    merged.contains("plus") || merged.contains("-pro-")
                "compact" -> merged.contains("compact") || model.contains("compact")
                else -> true
            }
        }
        // Zero candidates or more than one both give null, so an ambiguous directory is never
        // assigned.
        return premiumPackages.singleOrNull()?.let { (voice, pkg) -> buildSelection(voice, pkg) }
    }

    /**
     * Synchronized and cached: after the first successful parse the same snapshot is returned; I/O
     * and schema errors reach the caller.
     */
    @Synchronized
    @Throws(IOException::class)
    fun loadCatalog(): VoiceCatalogSnapshot {
        cachedCatalog?.let { return it }
        return context.assets.open("voice_catalog.xml").use(::parseCatalog).also { cachedCatalog = it }
    }

    /**
     * Walks the XML as a pull stream, building each voice from its start tag and collecting
     * package children until its end tag, then merges equivalent voices and attaches per-group
     * voice counts.
     */
    fun parseCatalog(stream: InputStream): VoiceCatalogSnapshot {
        val parser = Xml.newPullParser().apply {
            setInput(stream, "UTF-8")
        }
        // Stays 0 until a voiceCatalog start tag is read, which the final check relies on.
        var schemaVersion = 0
        val rawVoices = mutableListOf<VoiceCatalogVoice>()
        // Group id and name pairs in document order; a repeated languageGroup element adds another
        // pair.
        val groupDefinitions = mutableListOf<Pair<String, String>>()
        val groupLocales = linkedMapOf<String, MutableList<String>>()
        // Locale tags count only while a languageGroup is open; the group's end tag clears this.
        var activeGroupId: String? = null
        // The voice currently open; package tags outside a voice are ignored because this is null.
        var draft: VoiceBuilder? = null
        var event = parser.eventType

        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "voiceCatalog" -> {
                        // A missing or non-numeric attribute becomes 0, and any value other than 1
                        // throws IllegalArgumentException at once.
                        schemaVersion = parser.attr("schemaVersion").toIntOrNull() ?: 0
                        require(schemaVersion == 1) {
                            "Unsupported voice catalog schema: $schemaVersion"
                        }
                    }
                    "languageGroup" -> {
                        val id = parser.attr("id")
                        activeGroupId = id
                        // Registers the group even when it lists no locales.
                        groupLocales.getOrPut(id) { mutableListOf() }
                        groupDefinitions += id to parser.attr("name")
                    }
                    "locale" -> activeGroupId?.let { groupId ->
                        parser.attr("code").takeIf(String::isNotEmpty)?.let { locale ->
                            groupLocales.getOrPut(groupId) { mutableListOf() }.add(locale)
                        }
                    }
                    "voice" -> {
                        // A voice start tag while another is open throws IllegalStateException.
                        check(draft == null) { "Nested voice element" }
                        // Comma-separated list with spaces and empty items dropped, e.g. "android,
                        // ios,," gives {"android", "ios"}.
                        val platforms = parser.attr("platforms").split(',').map { it.trim() }
                            .filter(String::isNotEmpty).toSet()
                        draft = VoiceBuilder(
                            id = parser.attr("id"),
                            voiceKey = parser.attr("voiceKey"),
                            displayName = parser.attr("name"),
                            sourceName = parser.attr("sourceName"),
                            normalizedName = parser.attr("normalizedName"),
                            languageGroupId = parser.attr("languageGroup"),
                            languageName = parser.attr("languageName"),
                            localeCode = parser.attr("locale"),
                            regionCode = parser.attr("region"),
                            countryCode = parser.attr("countryCode"),
                            qualityId = parser.attr("qualityId"),
                            qualityLabel = parser.attr("qualityLabel"),
                            isMultilanguage = VoicePackUtils.readBooleanAttribute(parser, "multilanguage", false),
                            languageInferred = VoicePackUtils.readBooleanAttribute(parser, "languageInferred", true),
                            platformSet = platforms,
                        )
                    }
                    "package" -> draft?.let {
                        // Each package copies the enclosing voice's qualityId.
                        it.packages += VoiceCatalogPackage(
                            id = parser.attr("id"),
                            sourceId = parser.attr("sourceId"),
                            sourceName = parser.attr("sourceName"),
                            catalogVersion = parser.attr("catalogVersion"),
                            sourceVersion = parser.attr("sourceVersion"),
                            url = parser.attr("url"),
                            sizeBytes = parser.attr("sizeBytes").toLongOrNull(),
                            sizeText = parser.attr("sizeText"),
                            sha1 = parser.attr("sha1"),
                            sha256 = parser.attr("sha256"),
                            format = parser.attr("format"),
                            platform = parser.attr("platform"),
                            modelId = parser.attr("modelId"),
                            header = parser.attr("header"),
                            sku = parser.attr("sku"),
                            packageVersion = parser.attr("packageVersion"),
                            sampleUrl = parser.attr("sampleUrl"),
                            pruneCompact = VoicePackUtils.readBooleanAttribute(parser, "pruneCompact", false),
                            initialAsset = VoicePackUtils.readBooleanAttribute(parser, "initialAsset", false),
                            seedOnly = VoicePackUtils.readBooleanAttribute(parser, "seedOnly", false),
                            metadata = parser.attr("metadata"),
                            qualityId = it.qualityId,
                        )
                    }
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "voice" -> {
                        // The collected packages are copied, so later changes to the builder do
                        // not reach the stored voice.
                        draft?.let {
                            rawVoices += VoiceCatalogVoice(
                                id = it.id,
                                voiceKey = it.voiceKey,
                                name = it.displayName,
                                sourceName = it.sourceName,
                                normalizedName = it.normalizedName,
                                languageGroup = it.languageGroupId,
                                languageName = it.languageName,
                                locale = it.localeCode,
                                region = it.regionCode,
                                countryCode = it.countryCode,
                                qualityId = it.qualityId,
                                qualityLabel = it.qualityLabel,
                                multilanguage = it.isMultilanguage,
                                languageInferred = it.languageInferred,
                                platforms = it.platformSet,
                                packages = Collections.unmodifiableList(ArrayList(it.packages)),
                            )
                        }
                        // Cleared so the next voice start tag passes the nesting check.
                        draft = null
                    }
                    "languageGroup" -> activeGroupId = null
                }
            }
            // Text and other event types fall through the when and are skipped.
            event = parser.next()
        }

        // Catches documents with no voiceCatalog element, which never ran the earlier require.
        check(schemaVersion == 1) { "Missing or invalid voice catalog schema" }
        // Voices sharing language group, name, quality and multilanguage flag are merged into one entry.
        val mergedVoices = linkedMapOf<LogicalKey, Accumulator>()
        // The name key falls back from normalizedName to the display name stripped of everything
        // but letters and digits to the id, e.g. "Ava (Enhanced)" becomes "avaenhanced".
        rawVoices.forEach { voice ->
            val nameKey = voice.normalizedName.trim().lowercase(Locale.ROOT)
                .ifEmpty { voice.name.trim().lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "") }
                .ifEmpty { voice.id.lowercase(Locale.ROOT) }
            // Quality is normalized to underscores so "premium-high" and "PREMIUM_HIGH" fall under
            // one key.
            val key = LogicalKey(
                voice.languageGroup.trim().lowercase(Locale.ROOT),
                nameKey,
                voice.qualityId.trim().lowercase(Locale.ROOT).replace('-', '_'),
                voice.multilanguage,
            )
            // The first voice seen for a key is the primary, and its attributes win for the merged
            // entry.
            val accumulator = mergedVoices.getOrPut(key) { Accumulator(voice) }
            voice.packages.forEach { pkg ->
                val packageKey = pkg.id.ifBlank { listOf(pkg.url, pkg.header, pkg.platform, pkg.modelId, pkg.catalogVersion).joinToString("|") }
                // Packages are deduplicated by id, or by url, header, platform, model and catalog
                // version joined with "|" when the id is blank; the first one seen is kept.
                accumulator.packages.putIfAbsent(packageKey, pkg)
            }
            // Platforms from every merged entry are unioned.
            accumulator.platforms += voice.platforms
        }

        val logicalVoices = mergedVoices.values.map { accumulator ->
            val source = accumulator.primary
            VoiceCatalogVoice(
                id = source.id,
                voiceKey = source.voiceKey,
                name = source.name,
                sourceName = source.sourceName,
                normalizedName = source.normalizedName,
                languageGroup = source.languageGroup,
                languageName = source.languageName,
                locale = source.locale,
                region = source.region,
                countryCode = source.countryCode,
                qualityId = source.qualityId,
                qualityLabel = source.qualityLabel,
                multilanguage = source.multilanguage,
                languageInferred = source.languageInferred,
                platforms = accumulator.platforms.toSet(),
                packages = Collections.unmodifiableList(accumulator.packages.values.toList()),
            )
        }
        // Counts use each merged voice's languageGroup exactly as written, compared against group
        // ids below.
        val voiceCounts = logicalVoices.groupingBy { it.languageGroup }.eachCount()
        // Groups keep document order; a group with no voices gets count 0, and duplicate locale
        // codes are removed.
        val languageGroups = groupDefinitions.map { (id, name) ->
            VoiceCatalogLanguageGroup(
                id = id,
                name = name,
                voiceCount = voiceCounts[id] ?: 0,
                locales = groupLocales[id].orEmpty().distinct().toMutableList(),
            )
        }
        return VoiceCatalogSnapshot(
            schemaVersion = schemaVersion,
            voices = Collections.unmodifiableList(logicalVoices),
            languageGroups = Collections.unmodifiableList(languageGroups),
        )
    }

    companion object {
        /**
         * A missing attribute reads as an empty string, so every parsed text field is non-null.
         */
        private fun XmlPullParser.attr(name: String): String = getAttributeValue(null, name) ?: ""

        /**
         * Returns null when the voice's language group is not exactly three letters.
         */
        @JvmStatic
        fun buildSelection(
            voice: VoiceCatalogVoice,
            matchedPackage: VoiceCatalogPackage,
        ): VoiceCatalogIdentity? {
            // "iii" is replaced by "zho"; the result must match three lowercase letters or the
            // method returns null.
            val language3 = voice.languageGroup.lowercase(Locale.ROOT).let {
                if (it == "iii") "zho" else it
            }.takeIf { it.matches(Regex("[a-z]{3}")) } ?: return null
            // Country source order is countryCode, then region, then the part of locale after its
            // first '-', e.g. "en-US" gives "US"; all blank gives null.
            val rawCountry = voice.countryCode.trim().ifEmpty { voice.region.trim() }
                .takeIf { it.isNotEmpty() }
                ?: voice.locale.substringAfter('-', "").takeIf { it.isNotEmpty() }
            val locale = rawCountry?.let {
                // The second part of the split tag is kept only if it is three uppercase letters,
                // otherwise country3 is null.
                LanguageTags.splitLocaleTag("$language3-$it")?.getOrNull(1)?.takeIf { tag ->
                    tag.matches(Regex("[A-Z]{3}"))
                }
            }
            // A non-blank package modelId wins; otherwise the voice quality maps to a model name,
            // e.g. "Premium-High" becomes "premium_high" and then "premium-high", and unknown
            // tiers give null.
            val qualityTier = matchedPackage.modelId.takeUnless { it.isBlank() }
                ?: when (voice.qualityId.lowercase(Locale.ROOT).replace('-', '_')) {
                    "premium" -> "embedded-high"
                    "premium_high", "embedded_premium" -> "premium-high"
                    "embedded_high" -> "embedded-high"
                    "plus" -> "embedded-pro"
                    "compact", "embedded_compact" -> "embedded-compact"
                    "embedded_pro" -> "embedded-pro"
                    else -> null
                }
            // Carries the matched voice and package along with the derived codes.
            return VoiceCatalogIdentity(
                voice = voice,
                packageInfo = matchedPackage,
                language3 = language3,
                country3 = locale,
                qualityModel = qualityTier,
            )
        }
    }
}
