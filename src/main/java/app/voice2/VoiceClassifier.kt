package app.voice2

import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import scrolling.HdrPackageParser

/**
 * Decides which [ModelTier] a pack belongs to: product labels first, then build/stem
 * names, then a structural check of the files next to an unlabelled `full-vssq5f22` pack.
 */
object VoiceClassifier {

  /** Full `pipeline/<lang>/<country>/<number>/<model>/text/pcm` path. */
  val pipelinePattern = Regex(
    "(?<![a-z0-9/])pipeline/[^/<>\\r\\n]+/[^/<>\\r\\n]+/[0-9]+/([a-z0-9_-]+)/text/pcm(?![a-z0-9/])"
  )

  /**
   * The lookarounds only exclude letters and digits, so "x-full-155mrf22" still matches while
   * "full-155mrf22b" does not.
   */
  val full155Pattern = Regex(
    "(?<![a-z0-9])full[-_]155mrf22(?![a-z0-9])"
  )

  val dri40Pattern = Regex(
    "(?<![a-z0-9])dri40[-_]vssq5f22(?![a-z0-9])"
  )

  val mrf22Pattern = Regex("(?<![a-z0-9])155mrf22(?![a-z0-9])")
  val bet2Pattern = Regex("(?<![a-z0-9])bet2(?![a-z0-9])")

  /** Build stems and their tiers, checked in order; the first full match wins. */
  val patterns: List<Pair<Regex, ModelTier>>

  /**
   * These are tried with whole-string matches against the model stem of a normalized
   * `pipeline/.../<model>/text/pcm` path, such as "full-vssq5f22".
   */
  init {
    patterns = listOf(
      Pair(
        Regex(
          "(?<![a-z0-9])full[-_]vssq5f22(?![a-z0-9])"
        ), ModelTier.PREMIUM_HIGH
      ),
      Pair(full155Pattern, ModelTier.PREMIUM),
      Pair(dri40Pattern, ModelTier.PLUS),
      Pair(
        Regex(
          "(?<![a-z0-9])dri40[-_]155mrf22(?![a-z0-9])"
        ), ModelTier.BET1_STANDARD
      ),
      Pair(bet2Pattern, ModelTier.BET2_COMPACT)
    )
  }

  val mrf1175Pattern = Regex("(?<![a-z0-9])1175mrf22(?![a-z0-9])")
  val dri80Pattern = Regex("(?<![a-z0-9])dri80(?![a-z0-9])")
  val bet3Pattern = Regex("(?<![a-z0-9])bet3(?![a-z0-9])")

  /**
   * Given a build/stem name and the raw label/extra/release fields, return the single
   * best [ModelTier] available. [isPackage] enables matching the extra/release fields
   * against the known build stems.
   */
  fun detectFromNames(model: String?, label: String?, extra: String?, release: String?, isPackage: Boolean): ModelTier {
    // Both strings are lowercased, with '_' turned into '-' and whitespace runs collapsed. Only
    // fields includes the release tag.
    val fields = normalizeName(listOfNotNull(model, label, extra, release).joinToString(" "))
    val labelText = normalizeName(listOfNotNull(label, extra, model).joinToString(" "))

    // Labels
    val isPremiumHigh = labelText.contains("premium-high")
        || labelText.contains("premiumhigh")
        || labelText.contains("embedded-premium")
    // Premium-high is tested before plain premium, because "premium-high" also contains "premium".
    val fromLabels: ModelTier? =
      if (isPremiumHigh)
        ModelTier.PREMIUM_HIGH
      else
        if (labelText.contains("embedded-pro") || labelText.contains("embedded_pro") || labelText.contains("plus"))
          ModelTier.PLUS
        else if (labelText.contains("embedded-high")
          || labelText.contains("embedded_high")
          || labelText.contains("/premium/")
          || labelText.contains("premium/text")
          || labelText.contains("premium")
        )
          ModelTier.PREMIUM
        else
          if (labelText.contains("embedded-compact")
            || labelText.contains("embedded_compact")
            || labelText.contains("compact")
          )
            ModelTier.COMPACT
          else
            null

    if (fromLabels != null) {
      return fromLabels
    }

    // Release/build stem from the extra/release fields, only for complete packages.
    val stemSource: String? =
      arrayOf(extra, release).asSequence()
        .filter { !it.isNullOrBlank() }
        .mapNotNull { CatalogFunctions(7).invoke(it) as String? }
        .firstOrNull()

    var fromStem: ModelTier? = null
    if (isPackage) {
      // Only complete packages are checked. A missing stem source tests the empty string, which no
      // pattern matches.
      fromStem = patterns.firstOrNull { pattern -> pattern.first.matches(stemSource ?: "") }?.second
    }
    if (fromStem != null) {
      return fromStem
    }
    // From here on, name fallbacks search all fields, release included, and the first hit wins.
    val isPremiumLabel = fields.contains("premium-high") || fields.contains("premiumhigh")
        || fields.contains("embedded-premium")

    if (isPremiumLabel) {
      return ModelTier.PREMIUM_HIGH
    }

    if (full155Pattern.containsMatchIn(fields)) return ModelTier.PREMIUM


    if (dri40Pattern.containsMatchIn(fields)) return ModelTier.PLUS


    // This runs after the full-155mrf22 check, since that name also contains this stem.
    if (mrf22Pattern.containsMatchIn(fields)) return ModelTier.BET1_STANDARD


    if (bet2Pattern.containsMatchIn(fields)) return ModelTier.BET2_COMPACT


    // In this fallback, plus and compact names win over a plain "premium", which is the reverse of
    // the label order.
    return if (fields.contains("embedded-pro") || dri80Pattern.containsMatchIn(fields) || mrf1175Pattern.containsMatchIn(
        fields
      ) || fields.contains("plus")
    ) ModelTier.PLUS
    else
      if (bet3Pattern.containsMatchIn(fields)
        || fields.contains("embedded-compact")
        || fields.contains("compact")
      )
        ModelTier.COMPACT
      else
        if (fields.contains("embedded-high") || fields.contains("/premium/") || fields.contains("premium/text") || fields.contains(
            "premium"
          )
        )
          ModelTier.PREMIUM
        else ModelTier.UNKNOWN
  }

  /**
   * Classifies from the metadata's names. An otherwise unrecognized `full-vssq5f22` model
   * is [ModelTier.PREMIUM_HIGH] when its directory tree holds a large vssq5 synth file
   * and a full `uselect_` file.
   */
  fun detectFromMetadata(voice: VoiceMetadata): ModelTier {
    val isPack = voice.isPackageComplete()
    // The premium tag is passed as the label.
    val detected = detectFromNames(voice.model, voice.premiumTag, voice.extra, voice.headerXml, isPack)
    if (detected != ModelTier.UNKNOWN) return detected

    val m = normalizeName(voice.model)
    val locale = Locale.ROOT
    // The model name is normalized, so "full_vssq5f22" counts here too.
    if (m.contains("full-vssq5f22")) {
      val parent = voice.file.getParentFile()
      if (parent != null) {
        val siblings = ArrayList<File>()
        // This scans the whole parent tree, the pack file included.
        collectFiles(parent, siblings, 0)
        val hasStructuredSignal = siblings
          .any { sibling ->
            val name = sibling.getName().lowercase(locale)
            // 256 MiB
            (name.contains("synth") && name.contains("vssq5") && sibling.length() >= 268_435_456L)
          }
        val hasUserDictionary = siblings.any { sibling ->
          val name = sibling.getName().lowercase(locale)
          name.startsWith("uselect_") && name.contains("full")
        }
        if (hasStructuredSignal && hasUserDictionary) return ModelTier.PREMIUM_HIGH
      }
    }
    return ModelTier.UNKNOWN
  }

  fun resolveCatalogType(detected: ModelTier, context: VoicePackImportContext?): ModelTier {
    // A compact detection is kept even for catalog packs. Otherwise a known catalog quality
    // overrides the detected tier.
    if (context != null && context.source == UpdateSource.CATALOG && detected != ModelTier.COMPACT) {
      val fromCatalog: ModelTier = HdrPackageParser.parseModelTier(context.catalogQualityId)
      if (fromCatalog != ModelTier.UNKNOWN) return fromCatalog
    }
    return detected
  }

  fun normalizeName(value: String?): String {
    var text = (value ?: "").lowercase(Locale.ROOT)
    text = text.replace('_', '-')
    // Example: "Full_VSSQ5F22  Pro" becomes "full-vssq5f22 pro".
    return Pattern.compile("\\s+").matcher(text).replaceAll(" ")
  }

  /**
   * Collects the regular files under [dir], descending at most four directory levels.
   */
  fun collectFiles(dir: File, out: ArrayList<File>, depth: Int) {
    // Depth 0 is dir itself, so files up to four nested subdirectories deep are collected.
    if (depth > 4 || !dir.isDirectory()) return
    // listFiles returns null on an I/O error, and that case is treated as an empty directory.
    for (child in dir.listFiles() ?: emptyArray()) {
      if (child.isDirectory()) collectFiles(child, out, depth + 1)
      else if (child.isFile()) out.add(child)
    }
  }
}
