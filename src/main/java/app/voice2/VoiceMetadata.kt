/*
 * VoiceMetadata carries the fields read from one voice pack file and turns them into a VoiceEntry.
 * Completeness is delegated to HdrPackageParser.matchesVautoPipeline, and both legacy detection
 * and key building depend on it. toVoiceEntry layers its own fields, an existing entry and an
 * optional catalog identity to fill language, country and variant. It then derives the entry's
 * key, priority and tier.
 */
package app.voice2

import java.io.File
import java.util.Locale
import java.util.regex.Pattern
import scrolling.HdrPackageParser
import tts.vocalizer.voice.VoiceEntry

/**
 * Extracted metadata from a voice pack file.
 */
class VoiceMetadata(
  @JvmField val file: File,
  @JvmField val bridge: String,
  val language: String,
  val country: String,
  @JvmField val variant: String,
  @JvmField val model: String,
  @JvmField val premiumTag: String,
  @JvmField val label: String,
  val extra: String,
  val headerXml: String,
  val rank: Int,
  val score: Int,
  /** Language used when no catalog identity applies; empty falls back to the existing entry. */
  @JvmField val defaultLanguage: String,
  @JvmField val defaultCountry: String,
  val fileNames: Set<String>
) {
  /**
   * True for incomplete packages whose header XML names `155mrf22`, `1175mrf22` or `dri80`.
   */
  fun isLegacyRelease(): Boolean {
    // A complete package is never treated as legacy, whatever its header names.
    if (isPackageComplete()) {
      return false
    }
    return headerXml.contains("155mrf22", true)
      || headerXml.contains("1175mrf22", true)
      || headerXml.contains("dri80", true)
  }

  fun isPackageComplete(): Boolean {
    return HdrPackageParser.matchesVautoPipeline(file, bridge, variant, model, rank, label, extra, fileNames)
  }

  fun toVoiceEntry(
    bridge: String,
    tag: String,
    entry: VoiceEntry?,
    cat: VoiceCatalogIdentity?,
    modelTier: String?
  ): VoiceEntry? {
    // The catalog identity is dropped unless the pack is a Chinese dialect and has a variant plus
    // either a premium tag or a model.
    var cat: VoiceCatalogIdentity? = cat
    if (cat != null) {
      if (!HdrPackageParser.isChineseDialect(this.bridge, language, country, extra)) cat =
        null
      else if (variant.isBlank() || (premiumTag.isBlank() && model.isBlank())) {
        cat = null
      }
    }

    // Language falls back from the pack's default to the existing entry, but a surviving catalog
    // identity overrides both; country follows the same order.
    var vLang = defaultLanguage
    if (vLang.isEmpty()) {
      vLang = entry?.lang3 ?: ""
    }
    if (cat != null) {
      vLang = cat.language3
    }
    var vCountry = defaultCountry
    if (vCountry.isEmpty()) {
      vCountry = entry?.country3 ?: ""
    }
    val catCountry = cat?.country3
    if (catCountry != null) {
      vCountry = catCountry
    }
    var vID = variant
    if (vID.isEmpty()) {
      vID = entry?.variant ?: ""
    }
    if (vID.isEmpty()) {
      vID = cat?.voice?.sourceName ?: ""
    }
    // Multilanguage catalog voices get a suffix unless one is already there, so "Anna" becomes
    // "Anna-Ml" while "Anna_ml" is left unchanged.
    if (cat != null && cat.voice.multilanguage && vID.isNotBlank()) {
      val mlPattern: Pattern = Pattern.compile("(?i)(?:[-_ ]ml|multi[- ]?language)$")
      if (!mlPattern.matcher(vID).find()) {
        vID += "-Ml"
      }
    }
    // If any key part is still empty, the existing entry is returned as is, which may be null.
    if (vLang.isEmpty() || vCountry.isEmpty() || vID.isEmpty()) {
      return entry
    }
    // A positive rank is used as the sample rate.
    var sampleRate = if (rank > 0) rank else (entry?.sampleRate ?: 0)
    var m = model
    if (m.isEmpty()) {
      m = cat?.qualityModel ?: (entry?.model ?: "")
    }
    // For example, model "embedded-high" with score 150 gives 70 + 300 + 100 = 470, since the
    // score is clamped to 100. "premium-high" matches premium first and gets 120.
    val m2 = m.lowercase(Locale.ROOT)
    // Priority mirrors model quality: premium/best > enhanced > high > pro > improved.
    var priority =
      (if (m2.contains("premium") || m2.contains("best")) 120
      else if (m2.contains("enhanc")) 80
      else if (m2.contains("high")) 70
      else if (m2.contains("pro")) 60
      else if (m2.contains("improv")) 40
      else 0) + 300
    priority += score.coerceIn(0, 100)
    // With no score, no own model and no catalog model, the existing entry's priority is kept.
    if (entry != null && score == 0 && model.isEmpty() && cat?.qualityModel == null) {
      priority = entry.priority
    }
    // This gives e.g. "eng-usa-Anna", then "-<tag>". For incomplete packs without a premium tag,
    // the model is used as the tag only when it contains one of the two underscore stems.
    var key = "$vLang-$vCountry-$vID"
    var keyTag = this.premiumTag
    if (keyTag.isNullOrEmpty()) {
      if (!isPackageComplete()) {
        if (m2.contains("full_vssq5f22") || m2.contains("full_155mrf22")) keyTag = m
      } else {
        keyTag = m
      }
    }
    if (!keyTag.isNullOrBlank()) {
      key += "-$keyTag"
    }
    // A requested tier is used only when it parses to a known tier.
    val chosenTier = modelTier?.takeIf { HdrPackageParser.parseModelTier(it) != ModelTier.UNKNOWN }
      ?: VoiceClassifier.detectFromMetadata(this).key.takeIf { it != "unknown" }
    return VoiceEntry(key, vLang, vCountry, vID, bridge, tag, m, sampleRate, priority, chosenTier)
  }

  companion object {
    val catalogIndex: HdrPackageParser = HdrPackageParser

    /** Three- and two-letter codes. */
    val countryCodes: Set<String> = setOf(
        "are", "arg", "and", "aut", "aus", "bel", "bgr", "bra", "can", "che", "chl", "chn", "col",
        "cze", "deu", "dnk", "egy", "esp", "fin", "fra", "gbr", "geo", "grc", "hkg", "hrv", "hun",
        "idn", "irl", "ind", "isr", "ita", "jpn", "kor", "prk", "khm", "lie", "ltu", "lux", "mys",
        "mex", "nor", "nzl", "pak", "per", "pol", "prt", "rou", "srb", "rus", "sau", "swe", "sgp",
        "svn", "svk", "syr", "tha", "tur", "ukr", "twn", "usa", "vnm", "zaf",  // two-letter codes
        "us", "gb", "cn", "en", "au", "ca", "de", "fr", "jp"
      )

    /**
     * These match DOCTYPE or ENTITY declarations and capture the quoted encoding value of an XML
     * declaration.
     */
    val doctypePattern: Regex = Regex("<!\\s*(DOCTYPE|ENTITY)\\b")
    val encodingPattern: Regex =
      Regex("encoding\\s*=\\s*['\"]([^'\"]+)['\"]")
  }
}
