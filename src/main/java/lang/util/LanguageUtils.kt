/*
 * Provides helpers for a language-identification pipeline, along with a few callbacks whose
 * behaviour depends on the integer type given at construction. Language rules come from resource
 * names: normalizeLanguage cleans each name, parseLanguageResource reads JSON through ParseState
 * and compiles the alphabet, word and extra patterns plus an optional hash bit filter into a
 * LanguageRule, and loadProfiles or buildProfiles wraps the rules in a LanguageDetector. Script
 * helpers map code points to script names and script names to three-letter language codes.
 * appendSegment merges adjacent TextSegments, and the remaining helpers pick typefaces by weight,
 * interpolate over paired x/y tables and hash bytes.
 */
package lang.util

import app.tts.service.CancelCheck
import graphics.ByteSource
import graphics.ByteSourceImpl
import graphics.DiagnosticsCallback
import installer.InstallerCallback
import app.langid.HashBitFilter
import app.langid.LanguageDetector
import app.langid.LanguageRule
import app.langid.LanguageTags
import app.langid.ScriptKind
import app.langid.TextRun
import app.langid.TextSegment
import app.langid.TextSegmenter
import layout.SourceConfig
import layout.SourceOptions
import app.motion.coroutine.AnimationSource
import app.parse.ParseState
import profile.ProfileBuffer
import res.ResourceProvider
import stream.SegmentSynthesizer
import ui.SourceUtils
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.graphics.Typeface
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Serializable
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util.Base64
import java.util.BitSet
import java.util.Locale
import java.util.regex.Pattern

/**
 * The type code chosen at construction decides the behaviour of reportResult, reportCompressed,
 * toString and createFamilyTypeface; type 20 silences both logging callbacks.
 */
class LanguageUtils : PhraseCache, AnimationSource, DiagnosticsCallback, InstallerCallback {

	val type: Int

	constructor(type: Int, flag: Boolean) {
		this.type = type
	}

	constructor(type: Int) {
		this.type = type
		// the allocated instance is not kept
		when (type) {
			// Type 18 builds an access-ordered LinkedHashMap, because the third argument is true;
			// any other type builds a ProfileBuffer.
			18 -> LinkedHashMap<Any, Any>(0, 0.75f, true)
			else -> ProfileBuffer()
		}
	}

	/**
	 * Rejects every key, null included.
	 */
	override fun accepts(key: CharSequence?): Boolean {
		return false
	}

	override fun createSource(channelId: Long, config: SourceConfig, options: SourceOptions): ByteSource {
		// Neither config nor options is read; the source depends only on channelId.
		return ByteSourceImpl(SourceUtils.createSource(0L, channelId))
	}

	override fun reportResult(resultCode: Int, exception: Serializable?) {
		when (type) {
			20 -> {}
			else -> {
				// Codes without a name, such as 9, map to an empty message, and that message is
				// still logged at debug level.
				val result = when (resultCode) {
					1 -> "RESULT_INSTALL_SUCCESS"
					2 -> "RESULT_ALREADY_INSTALLED"
					3 -> "RESULT_UNSUPPORTED_ART_VERSION"
					4 -> "RESULT_NOT_WRITABLE"
					5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
					6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
					7 -> "RESULT_IO_EXCEPTION"
					8 -> "RESULT_PARSE_EXCEPTION"
					10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
					11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
					else -> ""
				}

				// results 6 to 8 are failures that carry an exception
				if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
					// The cast succeeds only for a Throwable or null.
					Log.e("ProfileInstaller", result, exception as Throwable?)
				} else {
					Log.d("ProfileInstaller", result)
				}
			}
		}
	}

	override fun reportCompressed() {
		when (type) {
			20 -> {}
			else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
		}
	}

	override fun toString(): String {
		return when (type) {
			// Type 10 reports a fixed name; every other type uses the default Object text.
			10 -> "RectangleShape"
			else -> super.toString()
		}
	}

	private fun clearState() {}

	private fun handleResult(slotId: Int, resultData: Serializable?) {}

	/**
	 * The family argument is never read; type 3 passes the weight and style straight to
	 * createTypeface with sans-serif.
	 */
	fun createFamilyTypeface(family: FontFamilyName, weight: FontWeight, style: Int): Typeface {
		return when (type) {
			3 -> createTypeface("sans-serif", weight, style)
			else -> {
				// Weights are bucketed by hundreds. For example, 350 gives bucket 3 and
				// sans-serif-light, 650 gives bucket 6 and plain sans-serif, and buckets outside 0
				// to 10 also fall back to sans-serif.
				val bucket = weight.weight / 100
				val name = when {
					bucket in 0..1 -> "sans-serif-thin"
					bucket in 2..3 -> "sans-serif-light"
					bucket == 4 -> "sans-serif"
					bucket == 5 -> "sans-serif-medium"
					bucket in 6..7 -> "sans-serif"
					bucket in 8..10 -> "sans-serif-black"
					else -> "sans-serif"
				}
				var typeface: Typeface? = null
				if (name.isNotEmpty()) {
					val candidate = createTypefaceFromStyle(name, weight, style)
					// a named family that resolves to a default typeface is treated as missing
					if (candidate != Typeface.create(Typeface.DEFAULT, SourceUtils.typefaceStyle(weight, style)) &&
						candidate != createTypefaceFromStyle(null, weight, style)
					) {
						typeface = candidate
					}
				}
				// If the candidate was rejected, the plain sans-serif family is used with the same
				// weight and style.
				typeface ?: createTypefaceFromStyle("sans-serif", weight, style)
			}
		}
	}

	@Throws(PackageManager.NameNotFoundException::class)
	fun getSignatures(info : PackageManager, packageName: String): Array<Signature>? {
		// Throws NameNotFoundException for an unknown package; a null signatures array is passed
		// through unchanged.
		return info.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
	}

	companion object {
		var instance: LanguageUtils? = null

		fun getCachedTable(): FloatArray {
			// Creates a zero-filled table on the first call and stores it in SegmentSynthesizer,
			// so later calls and that class share the same array.
			return SegmentSynthesizer.cachedTable ?: FloatArray(91).also {
				SegmentSynthesizer.cachedTable = it
			}
		}

		fun loadProfiles(names: Collection<String>, resources: ResourceProvider): LanguageDetector {
			// Each name goes through normalizeLanguage before the support check. A name is
			// dropped, without failing the whole load, when its code is unsupported, open returns
			// null, or parsing throws IOException or a RuntimeException.
			val rules = names.mapNotNull { raw ->
				val code = normalizeLanguage(raw)
				if (code !in LanguageDetector.supportedLanguages) return@mapNotNull null
				try {
					// The use blocks close both the reader and the stream even when parsing
					// throws.
					resources.open(code)?.use { stream ->
						InputStreamReader(stream, StandardCharsets.UTF_8).use { reader ->
							parseLanguageResource(code, reader)
						}
					}
				} catch (error: IOException) {
					null
				} catch (error: RuntimeException) {
					null
				}
			}
			// Rules keep the order of the input names.
			return LanguageDetector(rules)
		}

		@Throws(IOException::class)
		fun parseLanguageResource(code: String, reader: InputStreamReader): LanguageRule {
			val builder = StringBuilder()
			val chunk = CharArray(DEFAULT_BUFFER_SIZE)
			var total = 0
			while (true) {
				val count = reader.read(chunk)
				if (count == -1) break
				total += count
				// Counts characters, not bytes, and the check runs before appending, so text
				// beyond 2,097,152 characters is never buffered.
				if (total > 2 * 1024 * 1024) throw IOException("language resource too large")
				builder.append(chunk, 0, count)
			}
			val text = builder.toString()
			val parser = ParseState(0)
			parser.data = text
			val root = parser.readValue()
			parser.skipWhitespace()
			// The whole text must be a single JSON value; for example, "{} x" fails with trailing
			// JSON.
			if (parser.size != text.length) throw parser.fail("trailing JSON")
			// A top-level array or scalar is rejected here.
			val map = root as? Map<*, *> ?: throw IOException("language resource is not an object")

			// The rule's language is trimmed and lowercased with the root locale, whatever the
			// caller passed.
			val code = code.trim().lowercase(Locale.ROOT)
			map["name"] as? String ?: ""
			// The alphabet must be a non-empty string; it becomes the body of a character class,
			// so it holds class content such as ranges.
			val alphabet = (map["alphabet"] as? String)?.takeIf(String::isNotEmpty)
				?: throw IOException("language alphabet missing")
			val patterns = mutableListOf<Pattern>()
			// Plain patterns compile case-insensitively with Unicode case folding; entries that
			// are not strings, or that fail to compile, are skipped without error.
			patterns += (map["patterns"] as? List<*>)?.filterIsInstance<String>()
				.orEmpty()
				.mapNotNull { source ->
					try {
						Pattern.compile(source, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
					} catch (error: RuntimeException) {
						null
					}
				}
			// buildPattern flattens each nested object into one regex source; empty sources and
			// sources that fail to compile are skipped, and the rest follow the plain patterns in
			// the list.
			patterns += (map["nested"] as? List<*>)?.filterIsInstance<Map<*, *>>()
				.orEmpty()
				.mapNotNull { nested ->
					val source = buildPattern(nested)
					if (source.isEmpty()) return@mapNotNull null
					try {
						Pattern.compile(source, Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
					} catch (error: RuntimeException) {
						null
					}
				}
			// Tries up to three forms of the alphabet: wrapped as a class, wrapped with the
			// Cyrillic runs substituted, then the raw alphabet as a full regex. Only failure of
			// the last form aborts the rule.
			val inAlphabet = try {
				Pattern.compile("[$alphabet]", Pattern.UNICODE_CASE)
			} catch (error: RuntimeException) {
				// retry with Cyrillic letter ranges replaced by the Unicode block
				val fallbackAlphabet = alphabet
					.replace("а-я\u0451", "\\p{InCyrillic}")
					.replace("а-щьюяіїєґ", "\\p{InCyrillic}")
				try {
					Pattern.compile("[$fallbackAlphabet]", Pattern.UNICODE_CASE)
				} catch (retryError: RuntimeException) {
					try {
						Pattern.compile(alphabet, Pattern.UNICODE_CASE)
					} catch (lastError: RuntimeException) {
						throw IOException("invalid language alphabet", lastError)
					}
				}
			}
			// A word is one or more alphabet characters at the text start or after whitespace,
			// ending at a word boundary. With alphabet a-z, "x1 ab" matches only " ab", since "x"
			// is followed by a word character.
			val wordStart = try {
				// This is built from the alphabet pattern that compiled above, including any
				// fallback form.
				Pattern.compile("(?:\\A|\\s)(?:${inAlphabet.pattern()})+\\b", Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE)
			} catch (error: RuntimeException) {
				// Reported as IOException so that loadProfiles drops only this rule.
				throw IOException("invalid language word alphabet", error)
			}
			return LanguageRule(
				language = code,
				characters = alphabet,
				matchPattern = inAlphabet,
				wordPattern = wordStart,
				patterns = patterns.toList(),
				filter = (map["filter"] as? Map<*, *>)?.let { filter ->
					val size = (filter["size"] as? Number)?.toInt() ?: return@let null
					val hashes = (filter["hashes"] as? Number)?.toInt() ?: return@let null
					// Defaults to MD5 when the key is absent or not a string.
					val method = filter["HashMethod"] as? String ?: "MD5"
					val encoded = filter["bits"] as? String ?: ""
					// Missing or non-positive numbers, or empty bits, leave the rule without a
					// filter instead of failing the rule.
					if (size < 1 || hashes < 1 || encoded.isEmpty()) return@let null
					try {
						// The decoded bytes fill the BitSet little-endian; any
						// IllegalArgumentException, for instance from malformed Base64, also drops
						// only the filter.
						HashBitFilter(size, hashes, method, BitSet.valueOf(Base64.getDecoder().decode(encoded)))
					} catch (error: IllegalArgumentException) {
						null
					}
				},
			)
		}

		fun toLanguageCode(label: String): String? {
			// Strips the label prefix and everything from the first underscore on. For example,
			// "__label__en" becomes "en", which the two-letter branch then turns into "eng".
			var code = label.removePrefix("__label__").substringBefore('_')
			code = when (code) {
				"no" -> "nob"
				"arb" -> "ara"
				"pes" -> "fas"
				"zsm" -> "msa"
				"yue", "wuu", "iii" -> return null
				else -> if (code.length == 2) {
					// Uses the three-letter code from Locale; if the lookup throws, the two-letter
					// code is kept.
					runCatching { Locale(code).isO3Language }.getOrNull() ?: code
				} else {
					code
				}
			}
			// Any code outside the detector's supported set gives null.
			return code.takeIf { it in LanguageDetector.supportedLanguages }
		}

		fun parseLanguageTag(raw: String?): String? {
			val value = raw ?: return null
			// Takes the first non-empty part of the split tag, otherwise the whole trimmed,
			// lowercased input; blank input gives null.
			val language = LanguageTags.splitLocaleTag(value)?.getOrNull(0)?.takeIf(String::isNotEmpty)
			return language?.lowercase(Locale.ROOT) ?: value.trim().lowercase(Locale.ROOT).takeIf(String::isNotEmpty)
		}

		fun normalizeLanguage(raw: String?): String {
			// Null becomes empty. Only a dash after the first character cuts the code, so "en-gb"
			// gives "en" but "-x" is kept whole.
			var code = raw?.trim()?.lowercase(Locale.ROOT) ?: ""
			val dash = code.indexOf('-')
			if (dash > 0) {
				code = code.substring(0, dash)
			}
			// Falls back to the cut code when splitting yields no non-empty first part.
			return LanguageTags.splitLocaleTag(code)?.getOrNull(0)?.takeIf(String::isNotEmpty)
				?: code
		}

		/**
		 * Maps a script name to a three-letter language code; only "cjk" reads value, and unknown
		 * names give null.
		 */
		fun languageForScript(script: String, value: String): String? {
			return when (script) {
				"ethiopic" -> "amh"
				"arabic" -> "ara"
				"armenian" -> "hye"
				"bengali" -> "ben"
				"cyrillic" -> "rus"
				"devanagari" -> "hin"
				"georgian" -> "kat"
				"greek" -> "ell"
				"hebrew" -> "heb"
				"kannada" -> "kan"
				"khmer" -> "khm"
				"lao" -> "lao"
				"malayalam" -> "mal"
				"myanmar" -> "mya"
				"tamil" -> "tam"
				"telugu" -> "tel"
				"thai" -> "tha"
				"tibetan" -> "bod"
				"hangul" -> "kor"
				"cjk" -> {
					// any kana code point marks the text as Japanese
					var index = 0
					while (index < value.length) {
						val codePoint = Character.codePointAt(value, index)
						val codePointScript = Character.UnicodeScript.of(codePoint)
						if (codePointScript == Character.UnicodeScript.HIRAGANA ||
							codePointScript == Character.UnicodeScript.KATAKANA
						) {
							return "jpn"
						}
						// Steps by code point so surrogate pairs are read whole; text with no
						// kana, including empty text, counts as Chinese.
						index += Character.charCount(codePoint)
					}
					"zho"
				}
				else -> null
			}
		}

		/**
		 * Han and both kana scripts collapse to "cjk"; the other listed scripts use their
		 * lowercase enum name. For example, DEVANAGARI gives "devanagari", which languageForScript
		 * maps to "hin". Latin, Cyrillic and any other script give null.
		 */
		fun scriptName(script: Character.UnicodeScript): String? = when (script) {
			Character.UnicodeScript.HAN,
			Character.UnicodeScript.HIRAGANA,
			Character.UnicodeScript.KATAKANA,
			-> "cjk"
			Character.UnicodeScript.HANGUL -> "hangul"
			Character.UnicodeScript.ARABIC,
			Character.UnicodeScript.BENGALI,
			Character.UnicodeScript.DEVANAGARI,
			Character.UnicodeScript.HEBREW,
			Character.UnicodeScript.KANNADA,
			Character.UnicodeScript.KHMER,
			Character.UnicodeScript.LAO,
			Character.UnicodeScript.MYANMAR,
			Character.UnicodeScript.TAMIL,
			Character.UnicodeScript.TELUGU,
			Character.UnicodeScript.THAI,
			Character.UnicodeScript.TIBETAN,
			-> script.name.lowercase(Locale.ROOT)
			else -> null
		}

		fun languageForCodePoint(codePoint: Int): String? {
			// ASCII code points, letters and digits never yield a script here; only the category
			// sets and ranges checked below can.
			if (codePoint < 0x80 || Character.isLetterOrDigit(codePoint)) return null
			val type = Character.getType(codePoint)
			// unassigned, control, format, private use and surrogate code points
			if (type == 0 || type == 15 || type == 16 || type == 18 || type == 19) return null
			// Extra ranges are checked before categories; the first inclusive range that holds the
			// point wins, and its third component is returned.
			TextSegmenter.extraScriptRanges.firstOrNull { range -> codePoint in range.first..range.second }?.let { return it.third }
			return when {
				// For these categories, an unspaced script supplies its own name; otherwise the
				// first inclusive range in scriptRanges holding the point decides, or the result
				// is null.
				type in TextSegmenter.markCategories -> {
					val script = Character.UnicodeScript.of(codePoint)
					if (script in TextSegmenter.unspacedScripts) scriptName(script)
					else TextSegmenter.scriptRanges.firstOrNull { range -> codePoint in range.first..range.second }?.third
				}
				type in TextSegmenter.punctuationAndSymbolTypes -> scriptName(Character.UnicodeScript.of(codePoint))
				else -> null
			}
		}

		fun hasNeighbourFlag(index: Int, result: ArrayList<TextRun>): Boolean {
			// Both bounds are checked, so index 0 and the last index look in one direction only.
			return index > 0 && result[index - 1].flagged ||
				index + 1 < result.size && result[index + 1].flagged
		}

		fun toDigestAlgorithm(value: String): String = when {
			// "SHA1" and "SHA256" in any case gain a hyphen. Other names starting with SHA pass
			// through with their case kept, so "sha384" stays "sha384"; anything else, empty
			// included, becomes MD5.
			value.equals("SHA1", ignoreCase = true) -> "SHA-1"
			value.equals("SHA256", ignoreCase = true) -> "SHA-256"
			value.uppercase(Locale.ROOT).startsWith("SHA") -> value
			else -> "MD5"
		}

		fun appendSegment(list: ArrayList<TextSegment>, next: TextSegment) {
			val text = next.text
			// An empty segment leaves the list unchanged.
			if (text.isEmpty()) return

			val last = list.lastOrNull()
			// Merging needs equal label, group, emphasis, isFinal and note; the texts are
			// concatenated and the spacing and pause flags are ORed.
			if (last != null && last.label == next.label && last.group == next.group &&
				last.emphasis == next.emphasis && last.isFinal == next.isFinal && last.note == next.note
			) {
				val index = list.lastIndex
				val finalFlag = last.isFinal || next.isFinal
				// Priority keeps the older value unless it is negative, and order takes the newer
				// value unless it is negative; for example, priorities -1 and 3 give 3, and orders
				// 2 and -1 give 2. Differing tags become mixed_evidence.
				list[index] = TextSegment(
					text = last.text + text,
					label = last.label,
					spaceBefore = last.spaceBefore || next.spaceBefore,
					pauseAfter = last.pauseAfter || next.pauseAfter,
					group = last.group,
					emphasis = last.emphasis,
					priority = if (last.priority < 0) next.priority else last.priority,
					order = if (next.order < 0) last.order else next.order,
					isFinal = finalFlag,
					tag = if (last.tag == next.tag) last.tag else "mixed_evidence",
					note = last.note,
				)
				return
			}

			list.add(next)
		}

		/**
		 * htx must be ascending and non-empty for the binary search, and hty must be at least as
		 * long; an exact hit returns that y value carrying delta's sign.
		 */
		fun interpolate(delta: Float, htx: FloatArray, hty: FloatArray): Float {
			val absDelta = Math.abs(delta)
			val signDelta = Math.signum(delta)
			var index = htx.binarySearch(absDelta)
			if (index >= 0) {
				return signDelta * hty[index]
			}

			// A miss returns minus the insertion point minus one, so index becomes the position of
			// the first larger x.
			index = -(index + 1)
			val lowerIndex = index - 1

			// Beyond the last x the result follows the line from the origin through the last
			// point; for example, last point (2, 4) and delta -3 give -6.
			return if (lowerIndex >= htx.size - 1) {
				// past the table: extrapolate linearly from the last point
				val lastX = htx[htx.size - 1]
				val lastY = hty[htx.size - 1]
				if (lastX == 0.0f) {
					0.0f
				} else lastY / lastX * delta
			} else if (lowerIndex == -1) {
				// Below the first x the segment runs from (0, 0) to the first point; for example,
				// first point (2, 4) and delta 1 give 2.
				interpolateSegment(absDelta, 0.0f, htx[0], 0.0f, hty[0], signDelta)
			} else {
				// Interpolates between the bracketing points; for example, points (1, 10) and (3,
				// 30) with delta -2 give -20.
				val lowerX = htx[lowerIndex]
				val upperX = htx[index]
				val lowerY = hty[lowerIndex]
				val upperY = hty[index]
				interpolateSegment(absDelta, lowerX, upperX, lowerY, upperY, signDelta)
			}
		}

		private fun interpolateSegment(delta: Float, lowerX: Float, upperX: Float, lowerY: Float, upperY: Float, signDelta: Float): Float {
			val totalDelta = upperX - lowerX
			// A zero-width segment gives fraction 0, that is, the lower y; the fraction is then
			// clamped to the range 0 to 1.
			val fractionDelta = if (totalDelta == 0.0f) 0.0f else (delta - lowerX) / totalDelta
			val clampedFraction = Math.max(0.0f, Math.min(1.0f, fractionDelta))
			val interpolatedValue = lowerY + (upperY - lowerY) * clampedFraction
			return signDelta * interpolatedValue
		}

		/**
		 * Each byte is taken unsigned and XORed in, the result is multiplied with wrapping Int
		 * overflow, then XORed with itself shifted right by 13. An empty array returns the seed
		 * unchanged.
		 */
		fun hashBytes(data: ByteArray, seed: Int): Int {
			var hash = seed
			for (value in data) {
				val next = hash xor (value.toInt() and 0xff)
				hash = next * 0x5bd1e995
				hash = hash xor (hash ushr 13)
			}
			return hash
		}

		/**
		 * "()" becomes a non-boundary; "[]" becomes a start-or-whitespace anchor for prefixes and
		 * a word boundary for suffixes. Any other text is inserted as raw regex.
		 */
		fun String?.toRegexPart(boundary: Boolean): String = when (this) {
			null -> ""
			"()" -> "\\B"
			"[]" -> if (boundary) "(?:\\A|\\s)" else "\\b"
			else -> this
		}

		/**
		 * Plain patterns come first, then each nested result in order; with more than one, they
		 * are alternated inside a non-capturing group. For example, patterns a and b with prefix
		 * "[]" give (?:\A|\s)(?:a|b).
		 */
		fun buildPattern(map: Map<*, *>): String {
			val patterns = mutableListOf<String>()
			(map["patterns"] as? List<*>)?.filterIsInstance<String>()
				?.let(patterns::addAll)
			(map["nested"] as? List<*>)?.filterIsInstance<Map<*, *>>()
				?.mapTo(patterns) { nested -> buildPattern(nested) }
			// With no patterns, the prefix and suffix are ignored and the empty result tells the
			// caller to skip the entry.
			if (patterns.isEmpty()) return ""
			val body = if (patterns.size > 1) patterns.joinToString("|").run { "(?:$this)" } else patterns[0]
			return (map["prefix"] as? String).toRegexPart(true) + body +
				(map["suffix"] as? String).toRegexPart(false)
		}

		fun buildProfiles(requested: Set<String>, models: Collection<LanguageRule>): LanguageDetector {
			// Codes are normalized and kept only if supported, in first-seen order without
			// duplicates; the models are passed to the detector as given.
			val codes = requested.map { code -> normalizeLanguage(code) }
				.filterTo(LinkedHashSet()) { code -> code in LanguageDetector.supportedLanguages }
			return LanguageDetector(models, enabledLanguages = codes)
		}

		fun createTypeface(family: String?, weight: FontWeight, style: Int): Typeface {
			// The all-default case returns DEFAULT directly; otherwise only style 1 selects
			// italic, and the numeric weight is applied to the base family.
			if (style == 0 && weight == FontWeight.NORMAL && family.isNullOrEmpty()) {
				return Typeface.DEFAULT
			}
			val base = if (family == null) Typeface.DEFAULT else Typeface.create(family, Typeface.NORMAL)
			return Typeface.create(base, weight.weight, style == 1)
		}

		fun createTypefaceFromStyle(family: String?, weight: FontWeight, italic: Int): Typeface {
			if (italic == 0 && weight == FontWeight.NORMAL && family.isNullOrEmpty()) {
				return Typeface.DEFAULT
			}
			// Unlike createTypeface, weight and italic are folded into a single style constant,
			// and an empty family uses defaultFromStyle.
			val style = SourceUtils.typefaceStyle(weight, italic)
			return if (family.isNullOrEmpty()) Typeface.defaultFromStyle(style) else Typeface.create(family, style)
		}

		/**
		 * Returns the index just past a run of digits from firstIndex. If cancellation is seen at
		 * any step, it returns firstIndex. For example, "12a" from 0 gives 2, while "12" followed
		 * by U+FE0F gives 1.
		 */
		fun scanDigits(text: String, firstIndex: Int, cancelled: CancelCheck): Int {
			var index = firstIndex
			while (index < text.length) {
				if (cancelled.getAsBoolean()) return firstIndex
				val codePoint = Character.codePointAt(text, index)
				if (!Character.isDigit(codePoint)) break
				val next = index + Character.charCount(codePoint)
				// a digit followed by a variation selector or keycap mark is not part of the number
				if (next < text.length && (Character.codePointAt(text, next) == 0xfe0f ||
						Character.codePointAt(text, next) == 0x20e3)
				) break
				index = next
			}
			return index
		}

		/**
		 * Hangul is grouped with CJK; any other name, null included, gives NONE.
		 */
		fun scriptFromName(script: String?): ScriptKind = when (script) {
			"arabic" -> ScriptKind.ARABIC
			"cjk", "hangul" -> ScriptKind.CJK
			"cyrillic" -> ScriptKind.CYRILLIC
			"latin" -> ScriptKind.LATINIC
			else -> ScriptKind.NONE
		}

		fun isKana(codePoint: Int): Boolean {
			// Besides hiragana and katakana code points, 'ー', U+FF70, U+FF9E and U+FF9F also
			// count.
			return codePoint == 'ー'.code ||
				codePoint == 0xff70 ||
				codePoint in 0xff9e until 0xffa0 ||
				Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HIRAGANA ||
				Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.KATAKANA
		}

		fun matchesScript(language: String, script: Character.UnicodeScript): Boolean {
			// Latin, Cyrillic and Arabic defer to ScriptKind membership; the other listed scripts
			// accept fixed codes, four for Devanagari and one for each of the rest. Unlisted
			// scripts never match.
			return when (script) {
				Character.UnicodeScript.LATIN -> ScriptKind.LATINIC.accepts(language)
				Character.UnicodeScript.CYRILLIC -> ScriptKind.CYRILLIC.accepts(language)
				Character.UnicodeScript.ARABIC -> ScriptKind.ARABIC.accepts(language)
				Character.UnicodeScript.DEVANAGARI -> language in setOf("bho", "hin", "mar", "kas")
				Character.UnicodeScript.BENGALI -> language == "ben"
				Character.UnicodeScript.GUJARATI -> language == "guj"
				Character.UnicodeScript.GURMUKHI -> language == "pan"
				Character.UnicodeScript.KANNADA -> language == "kan"
				Character.UnicodeScript.MALAYALAM -> language == "mal"
				Character.UnicodeScript.TAMIL -> language == "tam"
				Character.UnicodeScript.TELUGU -> language == "tel"
				Character.UnicodeScript.GREEK -> language == "ell"
				Character.UnicodeScript.HEBREW -> language == "heb"
				Character.UnicodeScript.ARMENIAN -> language == "hye"
				Character.UnicodeScript.GEORGIAN -> language == "kat"
				Character.UnicodeScript.KHMER -> language == "khm"
				Character.UnicodeScript.THAI -> language == "tha"
				Character.UnicodeScript.HANGUL -> language == "kor"
				else -> false
			}
		}
	}
}
