/*
 * Turns annotated text into a list of TextSegment values, each with a language label. segment
 * first cuts the text into reserved runs for protected spans and free runs for the rest. It then
 * labels the free runs in one of two ways: with LanguageRule patterns when the model is
 * unavailable, or by cutting them into blocks and asking model.identify when it is available. Both
 * routes then cut out number spans, split runs at ASCII punctuation between letters of two
 * languages, and isolate script-bound characters, before turning runs into segments, where
 * unlabelled runs borrow a neighbour's language. The optional TimedCache is shared state:
 * resolveCandidates reads and expires its entries under its lock, and rememberLanguage writes
 * them. Cancellation seen before the final pass yields an empty list.
 */
package app.langid

import app.tts.service.CancelCheck
import app.tts.service.CharFilter
import lang.util.LanguageUtils
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Splits protected text into segmented, language-labelled runs.
 */
class TextSegmenter(
  val model: LanguageDetector,
  requested: Collection<String>,
  defaultTag: String?,
  val cache: TimedCache?,
) {
  /**
   * Requested tags that parseLanguageTag turns into null are dropped, and duplicates collapse in
   * the set.
   */
  val allowedLanguages: Set<String> = requested.mapNotNull(LanguageUtils::parseLanguageTag).toSet()
  /**
   * May be null; segment uses it as the preferred language when its fallback tag is missing or
   * unparsable.
   */
  val defaultLanguage = LanguageUtils.parseLanguageTag(defaultTag)
  /**
   * While true, only the requested languages are ranked, and segmentHanRun discards detections
   * outside them.
   */
  val useAllowedLanguages = true

  /**
   * Splits the text into language-labelled segments.
   *
   * @param protectedText Text with protected spans.
   * @param fallback      Preferred language tag, ranked first and used for unresolved runs.
   * @param forced        Language tag given to number spans.
   * @param cancel        Cancellation flag.
   * @return The segments, or an empty list when cancelled.
   */
  fun segment(
    protectedText: AnnotatedText,
    fallback: String?,
    forced: String?,
    cancel: CancelCheck,
  ): List<TextSegment> {

    // Ignore empty text.
    val text = protectedText.text
    if (text.isEmpty()) {
      return emptyList()
    }

    // Load configuration.
    val preferred = LanguageUtils.parseLanguageTag(fallback) ?: defaultLanguage
    // Stays null when forced is missing or unparsable; number runs then get no label and are not
    // marked forced.
    val forcedLang = LanguageUtils.parseLanguageTag(forced)
    val rules = model.rulesByLanguage
    // With useAllowedLanguages set, the requested languages are ranked even when the rules or the
    // model cover more; the other branch takes the model's enabled set, or every language that has
    // a rule.
    val enabled = if (useAllowedLanguages) {
      allowedLanguages
    } else {
      if (model.isAvailable()) model.enabledLanguages ?: emptySet() else rules.keys
    }
    // The preferred language ranks first when it is enabled, and the rest follow alphabetically;
    // e.g. enabled {fra, eng, deu} with preferred eng gives [eng, deu, fra]. This order decides
    // which language is tried first in the rule passes and in findLanguageForChar.
    val languageRank = run {
      val ordered = ArrayList<String>(enabled.size)
      if (preferred != null && preferred in enabled) {
        ordered += preferred
      }
      ordered += enabled.filter { it !in ordered }.sorted()
      ordered
    }
    // Keeps only the rules of ranked languages, in the rules map's own order; lookups below go
    // through languageRank, so this order only shows through ruleByLanguage.values.
    val ruleByLanguage = LinkedHashMap(rules.filterKeys { it in languageRank })
    var cancelled = false

    // Pass 1: Create segments.
    // The text is split into protected sections and unprotected sections.
    val pending = ArrayList<TextRun>()
    // Builds alternating runs: a reserved run for each protected span, and a free run up to the
    // next span start. The loop expects spanEndAt to return an end past index at a span start and
    // a negative value elsewhere.
    var index = 0
    while (index < text.length) {
      if (cancel.getAsBoolean()) {
        cancelled = true
        break
      }
      val spanEnd = protectedText.spanEndAt(index)
      if (spanEnd > index) {
        pending += TextRun(index, spanEnd, null, false, false).apply { reserved = true }
        index = spanEnd
      } else {
        val from = index
        // Steps by code point, so a surrogate pair is never cut between two runs.
        while (index < text.length && protectedText.spanEndAt(index) < 0) {
          index += Character.charCount(text.codePointAt(index))
        }
        pending += TextRun(from, index, null, false, false)
      }
    }
    if (cancelled) {
      return emptyList()
    }

    // Without a usable model, labels come from each language's LanguageRule patterns; the else
    // branch uses the model instead.
    if (!model.isAvailable()) {
      // Number spans are cut out first, so the rule passes below skip them through the numeric
      // flag.
      splitNumericSpans(text, pending, forcedLang, cancel)
      if (cancel.getAsBoolean()) {
        return emptyList()
      }
      // Label the parts that a language's rules match, trying the languages in rank order.
      languages@ for (language in languageRank) {
        val rule = ruleByLanguage[language] ?: continue
        // Computed once per language and reused for every run in this scan.
        val candidates = resolveCandidates(language, languageRank, ruleByLanguage)
        var sectionIndex = 0
        while (sectionIndex < pending.size) {
          if (cancel.getAsBoolean()) {
            break@languages
          }
          val section = pending[sectionIndex]
          val end = section.end
          val start = section.start
          if (section.label != null || section.reserved || section.numeric || !containsLetter(text, start, end)) {
            sectionIndex++
            continue
          }

          val inserted = ArrayList<TextRun>()
          val segmentText = text.substring(start, end)
          val matcher = rule.scriptPattern.matcher(segmentText)

          // cursor marks the end of the emitted pieces; text between it and the next accepted
          // match becomes an unlabelled gap run.
          var cursor = start
          while (matcher.find()) {
            val matchStart = start + matcher.start()
            val matchEnd = start + matcher.end()
            // Stop at an empty match.
            if (matchEnd <= matchStart) break
            val matchText = text.substring(matchStart, matchEnd)
            // A match that the language test rejects is not labelled; it ends up inside the
            // following gap run.
            if (!matchesLanguage(rule, matchText, candidates, ruleByLanguage.values)) {
              continue
            }
            // Only an accepted match is remembered, so the cache records the language that last
            // claimed text of a shared script.
            rememberLanguage(candidates, language)
            if (cursor < matchStart) {
              inserted += TextRun(cursor, matchStart, null, false, false)
            }
            inserted += TextRun(matchStart, matchEnd, language, false, true)
            cursor = matchEnd
          }

          // A run with no accepted match stays untouched. Otherwise it is replaced by its pieces
          // plus a trailing gap, and the index jumps past them so this language does not rescan
          // its own output.
          if (inserted.isNotEmpty()) {
            if (cursor < section.end) {
              inserted += TextRun(cursor, section.end, null, false, false)
            }
            pending.removeAt(sectionIndex)
            pending.addAll(sectionIndex, inserted)
            sectionIndex += inserted.size
            continue
          }
          sectionIndex++
        }
        if (cancel.getAsBoolean() || pending.isEmpty()) {
          break
        }
        // Stop once every run with letters has a label.
        if (pending.none { it.label == null && !it.reserved && containsLetter(text, it.start, it.end) }) {
          break
        }
      }
      if (cancel.getAsBoolean()) {
        return emptyList()
      }

      // Second labelling pass: each remaining unlabelled letter run is tested as a whole against
      // every ranked language, with the candidates built once per language.
      val candidateCache = HashMap<String, CandidateResult>()
      for (language in languageRank) {
        if (language !in ruleByLanguage) continue
        candidateCache[language] = resolveCandidates(language, languageRank, ruleByLanguage)
      }
      for (section in pending) {
        if (section.label != null || section.reserved || section.numeric) continue
        val end = section.end
        val start = section.start
        if (!containsLetter(text, start, end)) continue
        val spanText = text.substring(start, end)
        var fallbackLanguage: String? = null
        for (language in languageRank) {
          val rule = ruleByLanguage[language] ?: continue
          val candidates = candidateCache[language] ?: error("Required value was null.")
          if (!matchesLanguage(rule, spanText, candidates, ruleByLanguage.values)) {
            continue
          }
          // A rule with two or more patterns claims the run at once. A rule with fewer can only
          // become the fallback, and only the first such language whose nonMatchPattern finds
          // nothing in the run does.
          if (rule.patterns.size >= 2) {
            section.label = language
            section.explicit = true
            rememberLanguage(candidates, language)
            break
          }
          if (fallbackLanguage == null && !rule.nonMatchPattern.matcher(spanText).find()) {
            fallbackLanguage = language
          }
        }
        if (section.label == null && fallbackLanguage != null) {
          section.label = fallbackLanguage
          section.explicit = true
        }
      }

      // Move a label to another language when its own rule rejects the text.
      for (section in pending) {
        val label = section.label
        // Only explicit, non-forced, non-reserved labelled runs are checked. Such a run moves to
        // the first other ranked language whose rule matches; if none matches, or the label has no
        // rule, the label is kept.
        if (section.reserved || section.forced || label == null || !section.explicit) continue
        val spanText = text.substring(section.start, section.end)
        val rule = ruleByLanguage[label]
        if (rule != null && !rule.matchesLanguage(spanText)) {
          for (language in languageRank) {
            if (language == section.label) continue
            val other = ruleByLanguage[language]
            if (other == null || !other.matchesLanguage(spanText)) {
              continue
            }
            section.label = language
            break
          }
        }
      }

      // Split the remaining unlabelled runs at script changes and label each script run.
      var position = 0
      // Splits the still-unlabelled letter runs into maximal runs of one script class and labels
      // each one through segmentHanRun. Non-letters of other scripts inherit the current script,
      // so spaces and punctuation join the run before them. For example "abc абв" gives a latin
      // run "abc " and a cyrillic run "абв".
      scriptSplit@ while (position < pending.size && !cancel.getAsBoolean()) {
        val section = pending[position]
        if (section.reserved || section.label != null || section.numeric ||
          !containsLetter(text, section.start, section.end)
        ) {
          position++
          continue
        }
        val pieces = ArrayList<TextRun>()
        var runStart = -1
        var runEnd = -1
        var runScript: String? = null
        var offset = section.start
        while (offset < section.end) {
          if (cancel.getAsBoolean()) {
            break@scriptSplit
          }
          val codePoint = text.codePointAt(offset)
          val next = offset + Character.charCount(codePoint)
          val type = Character.getType(codePoint)
          // A combining mark never opens or breaks a run: it takes the current script, or null
          // before any letter, just like digits and punctuation.
          val script = if (type != Character.NON_SPACING_MARK.toInt() &&
            type != Character.ENCLOSING_MARK.toInt() &&
            type != Character.COMBINING_SPACING_MARK.toInt()
          ) {
            when (Character.UnicodeScript.of(codePoint)) {
              Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> "cjk"
              Character.UnicodeScript.LATIN -> "latin"
              Character.UnicodeScript.HANGUL -> "hangul"
              Character.UnicodeScript.CYRILLIC -> "cyrillic"
              Character.UnicodeScript.GREEK -> "greek"
              Character.UnicodeScript.ARABIC -> "arabic"
              Character.UnicodeScript.HEBREW -> "hebrew"
              Character.UnicodeScript.DEVANAGARI -> "devanagari"
              Character.UnicodeScript.BENGALI -> "bengali"
              Character.UnicodeScript.TAMIL -> "tamil"
              Character.UnicodeScript.TELUGU -> "telugu"
              Character.UnicodeScript.KANNADA -> "kannada"
              Character.UnicodeScript.MALAYALAM -> "malayalam"
              Character.UnicodeScript.THAI -> "thai"
              Character.UnicodeScript.GEORGIAN -> "georgian"
              Character.UnicodeScript.ARMENIAN -> "armenian"
              Character.UnicodeScript.ETHIOPIC -> "ethiopic"
              else -> if (Character.isLetter(codePoint)) "other" else runScript
            }
          } else {
            runScript
          }
          if (script != null) {
            if (runStart >= 0) {
              if (script != runScript) {
                // The !! holds because runStart >= 0 is only ever set together with a non-null
                // runScript.
                pieces += segmentHanRun(text, runStart, runEnd, runScript!!, languageRank, ruleByLanguage, preferred)
                runScript = script
                runStart = offset
              }
            } else {
              runScript = script
              runStart = offset
            }
            runEnd = next
          }
          offset = next
        }
        if (runStart < 0) {
          position++
          continue
        }
        pieces += segmentHanRun(text, runStart, runEnd, runScript!!, languageRank, ruleByLanguage, preferred)
        val firstStart = pieces.first().start
        // Non-letters before the first letter, such as quotes or digits, become an unlabelled
        // piece so that the pieces still cover the whole run.
        if (firstStart > section.start) {
          pieces.add(0, TextRun(section.start, firstStart, null, false, false))
        }
        val lastEnd = pieces.last().end
        if (lastEnd < section.end) {
          pieces += TextRun(lastEnd, section.end, null, false, false)
        }
        pending.removeAt(position)
        pending.addAll(position, pieces)
        position += pieces.size
      }
    } else {
      // Pass 2: Split the text in small blocks.
      // Language detection is done on these blocks.
      val expanded = ArrayList<TextRun>()
      // Each piece made by splitRunByScript is recorded in trackers in text order, so Pass 3 can
      // label it from its own result or its clause. sentence is a shared counter that
      // splitRunByScript stamps onto each piece as its scope.
      val trackers = ArrayList<PendingPiece>()
      val sentence = Ref.IntRef()
      var sectionCancelled = false
      // Reserved runs pass through unchanged; only free text is cut into blocks.
      for (section in pending) {
        if (cancel.getAsBoolean()) {
          sectionCancelled = true
          break
        }
        if (section.reserved || section.label != null || section.numeric) {
          expanded += section
          continue
        }
        // Split each segment into blocks at sentence and clause punctuation,
        // or when a block grows long.
        val end = section.end
        var start = section.start
        var blockStart = start
        var blockChars = 0
        while (start < end) {
          if (cancel.getAsBoolean()) {
            sectionCancelled = true
            break
          }
          val codePoint = text.codePointAt(start)
          val limit = section.end
          val current = start

          // A word followed by a colon, such as a label or header, starts a new clause.
          if (start > blockStart && Character.isLetter(codePoint) && Character.isWhitespace(text.codePointBefore(start))) {
            // Scans the whole word. When a colon follows it, the block so far is flushed and the
            // counter advances, so "Hello Name: Bob" flushes "Hello " and starts a new clause at
            // "Name".
            var headerCursor = start
            while (headerCursor < limit && Character.isLetter(text.codePointAt(headerCursor))) {
              if (cancel.getAsBoolean()) {
                sectionCancelled = true
                break
              }
              headerCursor += Character.charCount(text.codePointAt(headerCursor))
            }
            if (sectionCancelled) {
              break
            }
            if (headerCursor < limit && text[headerCursor] in ":：") {
              splitRunByScript(cancel, text, expanded, this, languageRank, trackers, sentence, blockStart, current)
              sentence.element += 1
              blockStart = current
              blockChars = 0
            }
          }

          // start now points past the current code point, so each flush below includes the
          // punctuation that caused it; blockChars counts code points, not chars.
          start += Character.charCount(codePoint)
          blockChars++

          // Detect sentence ends and clause ends.
          val insideNumberDecimal = codePoint == '.'.code && start >= 2 && start < limit && text[start - 2].isDigit() && text[start].isDigit()
          // The <= 0xFFFF test stops toChar from truncating a supplementary code point into a
          // false match.
          val sentenceEnd = codePoint <= 0xFFFF && codePoint.toChar() in ".!?。！？;；\n\r" && !insideNumberDecimal
          val insideNumberColon = (codePoint == ':'.code || codePoint == '：'.code) && start >= 2 && start < limit && text[start - 2].isDigit() && text[start].isDigit()
          val clauseEnd = codePoint <= 0xFFFF && codePoint.toChar() in ":：()（）[]【】" && !insideNumberColon

          // Normal sentence end.
          if (sentenceEnd || clauseEnd) {
            splitRunByScript(cancel, text, expanded, this, languageRank, trackers, sentence, blockStart, start)
            // Only clause ends and header words advance the counter; a sentence end flushes the
            // block but keeps the same scope.
            if (clauseEnd) {
              sentence.element += 1
            }
            blockStart = start
            blockChars = 0
            continue
          }

          // Long block ending at whitespace.
          if (blockChars >= 256 && Character.isWhitespace(codePoint)) {
            splitRunByScript(cancel, text, expanded, this, languageRank, trackers, sentence, blockStart, start)
            blockStart = start
            blockChars = 0
            continue
          }

          // Block end by number of characters.
          if (blockChars >= 512) {
            // A block with no whitespace is cut at 512 code points, even in the middle of a word.
            splitRunByScript(cancel, text, expanded, this, languageRank, trackers, sentence, blockStart, start)
            blockStart = start
            blockChars = 0
          }
        }
        if (sectionCancelled) {
          break
        }

        // The tail after the last break is flushed too, so the blocks cover the whole run.
        if (blockStart < end) {
          splitRunByScript(cancel, text, expanded, this, languageRank, trackers, sentence, blockStart, end)
        }
      }

      // Pass 3: Language identification.
      // Each piece takes its own language, or for an unsure piece the language of its clause.
      if (!sectionCancelled) {
        // clauseCache holds the last language seen earlier in text order for each scope and script
        // family; following holds the next one later in text order.
        val clauseCache = HashMap<Pair<Int, String?>, String>()
        val following = arrayOfNulls<String>(trackers.size)
        val nextLanguage = HashMap<Pair<Int, String?>, String>()
        // Backward walk: following[i] becomes the language of the nearest later piece in the same
        // scope and family that has a word language, or a clause language of its own family.
        for (index in trackers.indices.reversed()) {
          val item = trackers[index]
          val scope = Pair(item.scope, item.family)
          following[index] = nextLanguage[scope]
          val language = item.word.language ?: item.clause.language.takeIf { item.family == item.clauseFamily }
          if (language != null) {
            nextLanguage[scope] = language
          }
        }
        // Apply detected language to script block.
        var trackerCancelled = false
        for ((index, item) in trackers.withIndex()) {
          if (cancel.getAsBoolean()) {
            trackerCancelled = true
            break
          }
          val supportedWord = item.word.language
          // These reasons mark a word result that is too weak to stand alone; such pieces borrow a
          // language from context when they have no word language.
          val unresolved = item.word.reason == "uncertain" ||
            item.word.reason == "short_shared_text" ||
            item.word.reason == "shared_han_text" ||
            item.word.reason == "script_conflict"
          val scope = Pair(item.scope, item.family)
          // Context is tried in this order: the clause result when the piece shares its script
          // family, the last language remembered for the scope, then the next one ahead.
          val sentenceLanguage = if (unresolved) {
            item.clause.language.takeIf { item.family == item.clauseFamily }
              ?: clauseCache[scope]
              ?: following[index]
          } else {
            null
          }
          // A piece with no word language and no context falls back to preferred. explicit marks a
          // model-backed label and strong marks a borrowed or default one; e.g. an uncertain word
          // with no language, in a clause detected as fra, gets fra, explicit false, strong true
          // and hint request_context.
          item.piece.label = supportedWord ?: sentenceLanguage ?: preferred
          item.piece.explicit = supportedWord != null
          item.piece.strong = supportedWord == null
          item.piece.hint = if (supportedWord != null) {
            item.word.reason
          } else if (sentenceLanguage != null) {
            "request_context"
          } else {
            item.word.reason
          }
          // Only a word result, or a clause result of the same family, is remembered for later
          // pieces; borrowed labels are not stored, so they do not chain.
          val memory = supportedWord ?: item.clause.language.takeIf { item.family == item.clauseFamily }
          if (memory != null) {
            clauseCache[scope] = memory
          }
        }
        if (!trackerCancelled) {
          // pending is replaced only after a full pass; a cancelled pass leaves it as it was, and
          // the check below returns an empty list.
          pending.clear()
          pending += expanded
        }
      }
      if (cancel.getAsBoolean()) {
        return emptyList()
      }
      // Numbers are cut out after labelling here, so each non-number part keeps its piece's label
      // only through the CharFilter test in subRun.
      splitNumericSpans(text, pending, forcedLang, cancel)
    }

    // Pass 4: Split labelled runs at ASCII punctuation that sits between letters of two different languages.
    if (cancel.getAsBoolean()) {
      return emptyList()
    }
    var runIndex = 0
    while (runIndex < pending.size && !cancel.getAsBoolean()) {
      val run = pending[runIndex]
      // Only explicit labelled runs that are neither forced nor reserved are split. The
      // punctuation itself becomes an unlabelled run, which the final pass fills from a neighbour.
      if (!run.reserved && !run.forced && run.label != null && run.explicit) {
        // With a model, the label on each side is read from the runs now in pending; without one,
        // each adjacent letter is matched against the rules by findLanguageForChar.
        val labelled = if (model.isAvailable()) pending else null
        val boundaries = ArrayList<IntRange>()
        var cursor = run.start
        while (cursor < run.end) {
          val codePoint = text.codePointAt(cursor)
          // A maximal stretch of printable ASCII that is neither letter nor digit, such as "/" or
          // "--", is one candidate boundary.
          if (codePoint in 33 until 127 && !Character.isLetterOrDigit(codePoint)) {
            var punctuationEnd = cursor + Character.charCount(codePoint)
            while (punctuationEnd < run.end) {
              val next = text.codePointAt(punctuationEnd)
              if (next !in 33 until 127 || Character.isLetterOrDigit(next)) {
                break
              }
              punctuationEnd += Character.charCount(next)
            }
            var differs = false
            // The letters checked sit just outside the punctuation and may lie in neighbouring
            // runs; a stretch at either end of the text never splits.
            if (cursor != 0 && punctuationEnd < text.length) {
              val before = text.codePointBefore(cursor)
              val after = text.codePointAt(punctuationEnd)
              if (Character.isLetter(before) && Character.isLetter(after)) {
                differs = if (labelled != null) {
                  // cursor - 1 is the char just before the punctuation, which lies in the run
                  // holding the preceding letter even when that letter is a surrogate pair.
                  val beforeLabel = labelled.firstOrNull { cursor - 1 >= it.start && cursor - 1 < it.end }?.label
                  val afterLabel = labelled.firstOrNull { punctuationEnd >= it.start && punctuationEnd < it.end }?.label
                  beforeLabel != null && afterLabel != null && beforeLabel != afterLabel
                } else {
                  val beforeLanguage = findLanguageForChar(before, languageRank, ruleByLanguage)
                  val afterLanguage = if (beforeLanguage != null) {
                    findLanguageForChar(after, languageRank, ruleByLanguage)
                  } else {
                    null
                  }
                  beforeLanguage != null && afterLanguage != null && beforeLanguage != afterLanguage
                }
              }
            }
            if (differs) {
              boundaries += cursor until punctuationEnd
            }
            cursor = punctuationEnd
          } else {
            cursor += Character.charCount(codePoint)
          }
        }
        if (boundaries.isNotEmpty()) {
          val pieces = ArrayList<TextRun>()
          var pieceStart = run.start
          for (boundary in boundaries) {
            if (pieceStart < boundary.first) {
              pieces += copyRunRange(run, pieceStart, boundary.first)
            }
            // boundary.last + 1 equals punctuationEnd; the side pieces keep the run's label, flags
            // and hint through copyRunRange.
            pieceStart = boundary.last + 1
            pieces += TextRun(boundary.first, pieceStart, null, false, false)
          }
          if (pieceStart < run.end) {
            pieces += copyRunRange(run, pieceStart, run.end)
          }
          pending.removeAt(runIndex)
          pending.addAll(runIndex, pieces)
          runIndex += pieces.size
          continue
        }
      }
      runIndex++
    }

    // Pass 5: Sanitization.
    // Split each segment so that characters bound to one script get their own runs.
    if (cancel.getAsBoolean()) {
      return emptyList()
    }
    // Script-bound characters become scriptLocked runs that carry fixedLanguage instead of a
    // label.
    splitRunsByCharClass(text, pending, cancel)
    if (cancel.getAsBoolean()) {
      return emptyList()
    }

    // Final pass: Create segments; unlabelled runs take the language
    // of a neighbouring segment.
    val unorderedSegments = ArrayList<TextSegment>(pending.size)
    // A labelled run becomes a segment directly. An unlabelled run is either emitted on its own
    // with the preferred label, or takes the label of an adjacent segment.
    for (index in pending.indices) {
      val run = pending[index]
      if (run.label != null) {
        LanguageUtils.appendSegment(unorderedSegments, buildSegment(text, run))
        continue
      }
      // Whether the run has any non-whitespace character.
      val start = run.start
      val end = run.end
      // A whitespace-only run, with hasText false, may borrow from neighbours that are emphasised
      // or forced; a run with visible text may not.
      var hasText = false
      for (i in start until end) {
        val codePoint = text.codePointAt(i)
        if (!Character.isWhitespace(codePoint)) {
          hasText = true
          break
        }
      }
      // A scriptLocked cjk run skips the standalone branch and borrows a neighbour's label
      // instead.
      val vertical = run.scriptLocked && run.fixedLanguage == "cjk"
      val isolated = LanguageUtils.hasNeighbourFlag(index, pending)
      // Standalone branch: a run that is not reserved, not flagged by hasNeighbourFlag, and either
      // script-locked or pure ASCII punctuation. It gets the preferred label, a pause after it,
      // and its fixedLanguage as group and note.
      if (!run.reserved && !isolated && !vertical && (
          run.scriptLocked ||
          isPunctuationOnly(text, start, end))
      ) {
        LanguageUtils.appendSegment(
          unorderedSegments,
          TextSegment(
            text = text.substring(start, end),
            label = preferred,
            spaceBefore = false,
            pauseAfter = true,
            group = run.fixedLanguage?.let { LanguageUtils.scriptFromName(it) } ?: ScriptKind.LATINIC,
            emphasis = false,
            priority = run.start,
            order = run.end,
            note = run.fixedLanguage,
          ),
        )
        continue
      }
      // anchor is the label of an adjacent numeric run, with the previous run checked first, and
      // is set only for a flagged, non-reserved run.
      val anchor = if (!run.reserved && isolated) {
        val previous = pending.getOrNull(index - 1)
        val next = pending.getOrNull(index + 1)
        if (previous != null && previous.numeric) {
          previous.label
        } else if (next != null && next.numeric) {
          next.label
        } else {
          null
        }
      } else {
        null
      }
      val tail = pending.subList(index + 1, pending.size)
      // left is the last emitted labelled segment; right is the next labelled run, built into a
      // segment ahead of time.
      val left = unorderedSegments.lastOrNull { it.label != null && if (hasText) !it.emphasis else true }
      val right = tail.firstOrNull { it.label != null && if (hasText) !it.forced else true }?.let {
        buildSegment(text, it)
      }
      // right wins only when it carries the anchor's label; otherwise left is taken, and right
      // only when there is no left.
      val selected = if (anchor != null && right?.label == anchor) {
        right
      } else {
        left ?: right
      }
      // A flagged run with no letters or digits next to a number takes forcedLang, e.g. a lone "°"
      // after a number with forcedLang deu gets deu. When forcedLang is null or this case does not
      // apply, the selected neighbour's label is used, then preferred.
      val language = (if (anchor != null && !containsLetterOrDigit(text, start, end)) forcedLang else null)
        ?: selected?.label ?: preferred
      // The borrowed segment's emphasis carries over, and a numeric run is always emphasised.
      val emphasis = run.numeric || (selected?.emphasis ?: false)
      val segment = TextSegment(
        text = text.substring(start, end),
        label = language,
        spaceBefore = selected?.spaceBefore ?: false,
        pauseAfter = selected?.pauseAfter ?: false,
        group = selected?.group ?: ScriptKind.NONE,
        emphasis = emphasis,
        priority = run.start,
        order = run.end,
      )
      LanguageUtils.appendSegment(unorderedSegments, segment)
    }

    return unorderedSegments

  }

  // Remember the language found for a script, until the cache entry expires.
  fun rememberLanguage(q: CandidateResult, language: String) {
    // Nothing is stored when there is no script key, when the language already came from the
    // cache, or when no cache was given. Key and expiry are written under the lock that
    // resolveCandidates also reads under.
    val key = q.script ?: return
    if (q.cached) return
    val c = cache ?: return
    synchronized(c.lock) {
      c.cache[key] = language
      c.expiry[key] = c.clock() + c.ttl
    }
  }

  /**
   * Builds the patterns used to test text for language poi. script is the first ScriptKind that
   * accepts poi, kept only when another ranked language is accepted by the same kind. cached is
   * true when the cache still maps that script to poi.
   */
  fun resolveCandidates(
    poi: String,
    languageRank: ArrayList<String>,
    ruleByLanguage: LinkedHashMap<String, LanguageRule>,
  ): CandidateResult {
    // A language with no rule gets an empty result with no script and no patterns.
    val rule = ruleByLanguage[poi] ?: return CandidateResult(null, false, null, null)
    val script = ScriptKind.entries.firstOrNull { it.accepts(poi) }
      ?.takeIf { kind ->
        languageRank.any { it != poi && kind.accepts(it) }
      }
    val cached = if (script != null) {
      val c = cache
      val remembered = if (c != null) {
        synchronized(c.lock) {
          val now = c.clock()
          val expiry = c.expiry[script]
          // An entry is still valid at exactly its expiry time; only a later clock reading removes
          // it.
          if (expiry != null && now > expiry) {
            c.cache.remove(script)
            c.expiry.remove(script)
            null
          } else {
            c.cache[script]
          }
        }
      } else {
        null
      }
      remembered == poi
    } else {
      false
    }

    // primary is built only for a rule with two or more patterns. secondary is built only when
    // there is no primary, no cache hit and a shared script, from the rules of the other ranked
    // languages of that script.
    val primary = if (rule.patterns.size < 2) null else rule.combinedPattern(ruleByLanguage.values)
    val secondary = if (primary != null || cached || script == null) {
      null
    } else {
      rule.combinedPattern(
        languageRank
          .filter { it != poi && script.accepts(it) }
          .mapNotNull(ruleByLanguage::get)
      )
    }
    return CandidateResult(script, cached, primary, secondary)
  }

  /**
   * Labels one single-script run found by the script split. If exactly one ranked language uses
   * the script and its rule matches, that language is returned as an explicit label. Otherwise
   * languageForScript is asked, then, for latin only, a letter count. A result outside
   * allowedLanguages, or no result, falls back to defaultLanguage, which here is the caller's
   * preferred language.
   */
  fun segmentHanRun(
    text: String,
    start: Int,
    end: Int,
    language0: String,
    languageRank: ArrayList<String>,
    ruleByLanguage: LinkedHashMap<String, LanguageRule>,
    defaultLanguage: String?,
  ): TextRun {
    // scriptFromName must accept every name the caller passes, or the !! throws.
    val script = LanguageUtils.scriptFromName(language0)!!
    val hanLanguages = languageRank.filter(script::accepts)
    if (hanLanguages.size == 1) {
      val resolved = ruleByLanguage[hanLanguages[0]]
      if (resolved != null) {
        val segmentText = text.substring(start, end)
        if (resolved.matchesLanguage(segmentText)) {
          return TextRun(start = start, end = end, label = hanLanguages[0], forced = false, explicit = true)
        }
      }
    }
    val segmentText = text.substring(start, end)
    val detected = LanguageUtils.languageForScript(language0, segmentText)
      ?: if (language0 == "latin") {
        // Count letters per script block within the first 600 characters.
        val scannedText = text.substring(start, end)
        // Counts at most the first 600 chars of the run, treating each UTF-16 char as a letter
        // candidate.
        val scanned = minOf(scannedText.length, 600)
        val counts = LinkedHashMap<String, Int>()
        var letters = 0
        var asciiLetters = 0
        var latinLetters = 0
        repeat(scanned) { index ->
          val char = scannedText[index]
          if (!char.isLetter()) return@repeat
          letters++
          val language = when (char.code) {
            in 0x4E00..0x9FFF, in 0x3400..0x4DBF -> "zho"
            in 0x3040..0x30FF -> "jpn"
            in 0xAC00..0xD7AF -> "kor"
            in 0x0400..0x04FF -> "rus"
            in 0x0370..0x03FF -> "ell"
            in 0x0600..0x06FF, in 0x0750..0x077F -> "ara"
            in 0x0590..0x05FF -> "heb"
            in 0x0E00..0x0E7F -> "tha"
            in 0x0900..0x097F -> "hin"
            in 0x0980..0x09FF -> "ben"
            in 0x0B80..0x0BFF -> "tam"
            in 0x0C00..0x0C7F -> "tel"
            in 0x0C80..0x0CFF -> "kan"
            in 0x0D00..0x0D7F -> "mal"
            in 0x10A0..0x10FF -> "kat"
            in 0x0530..0x058F -> "hye"
            in 0x1230..0x137F -> "amh"
            else -> null
          }
          // Letters outside the table count as ASCII, or as other Latin in U+00C0..U+024F; both
          // feed the eng decision below.
          if (language != null) {
            counts[language] = (counts[language] ?: 0) + 1
          } else if (char in 'a'..'z' || char in 'A'..'Z') {
            asciiLetters++
          } else if (char.code in 0x00C0..0x024F) {
            latinLetters++
          }
        }
        val languages = if (letters == 0) {
          emptyList()
        } else {
          // eng is entered with the ASCII count when Latin letters make up more than half of all
          // letters and at least one is ASCII. E.g. "Café au lait" has 10 letters, 9 of them ASCII
          // and 1 other Latin, so 10 > 5 and eng gets 9.
          if (latinLetters + asciiLetters > letters / 2 && asciiLetters > 0) {
            counts["eng"] = asciiLetters
          }
          // sortedByDescending is stable, so tied counts keep the order in which scripts were
          // first seen; only the first of the top three is used.
          counts.entries
            .sortedByDescending { it.value }
            .take(3)
            .map { it.key }
        }
        languages.firstOrNull()
      } else {
        null
      }
    val coveredLabel = detected
      ?.takeIf { !useAllowedLanguages || it in allowedLanguages }
      ?: defaultLanguage

    return TextRun(
      start = start,
      end = end,
      label = coveredLabel,
      forced = false,
      explicit = false,
    ).apply { strong = true }
  }


  companion object {
    /** The general category of a symbol (math, currency, modifier or other symbol); null for other code points. */
    fun symbolCategory(codePoint: Int): Int? =
      Character.getType(codePoint).takeIf { it == Character.MATH_SYMBOL.toInt() || it == Character.CURRENCY_SYMBOL.toInt() ||
        it == Character.MODIFIER_SYMBOL.toInt() || it == Character.OTHER_SYMBOL.toInt() }

    /**
     * Mark categories for which splitRunsByCharClass lets a combining mark merge with the letter
     * before it.
     */
    val markCategories = setOf(Character.NON_SPACING_MARK.toInt(), Character.COMBINING_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt())
    val punctuationAndSymbolTypes = setOf(
      Character.CONNECTOR_PUNCTUATION.toInt(), Character.DASH_PUNCTUATION.toInt(), Character.START_PUNCTUATION.toInt(), Character.END_PUNCTUATION.toInt(),
      Character.INITIAL_QUOTE_PUNCTUATION.toInt(), Character.FINAL_QUOTE_PUNCTUATION.toInt(), Character.OTHER_PUNCTUATION.toInt(), Character.MATH_SYMBOL.toInt(),
      Character.CURRENCY_SYMBOL.toInt(), Character.MODIFIER_SYMBOL.toInt(), Character.OTHER_SYMBOL.toInt(),
    )
    val unspacedScripts = setOf(
      Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL,
      Character.UnicodeScript.ARABIC, Character.UnicodeScript.HEBREW, Character.UnicodeScript.DEVANAGARI,
      Character.UnicodeScript.BENGALI, Character.UnicodeScript.TAMIL, Character.UnicodeScript.TELUGU,
      Character.UnicodeScript.KANNADA, Character.UnicodeScript.MALAYALAM, Character.UnicodeScript.THAI,
      Character.UnicodeScript.GEORGIAN, Character.UnicodeScript.ARMENIAN, Character.UnicodeScript.ETHIOPIC,
    )
    /**
     * Each Triple is an inclusive code point range, first to last, paired with a lowercase script
     * name.
     */
    val scriptRanges = listOf(
      Triple(0x0591, 0x05BD, "hebrew"), Triple(0x05BF, 0x05BF, "hebrew"),
      Triple(0x05C1, 0x05C2, "hebrew"), Triple(0x05C4, 0x05C5, "hebrew"),
      Triple(0x05C7, 0x05C7, "hebrew"),
      Triple(0x064B, 0x0655, "arabic"), Triple(0x0670, 0x0670, "arabic"),
      Triple(0x06D6, 0x06DC, "arabic"), Triple(0x06DF, 0x06E4, "arabic"),
      Triple(0x06E7, 0x06E8, "arabic"), Triple(0x06EA, 0x06ED, "arabic"),
      Triple(0x0900, 0x0903, "devanagari"), Triple(0x093A, 0x093C, "devanagari"),
      Triple(0x093E, 0x094F, "devanagari"), Triple(0x0951, 0x0957, "devanagari"),
      Triple(0x0962, 0x0963, "devanagari"),
      Triple(0x0981, 0x0983, "bengali"), Triple(0x09BC, 0x09BC, "bengali"),
      Triple(0x09BE, 0x09C4, "bengali"), Triple(0x09C7, 0x09C8, "bengali"),
      Triple(0x09CB, 0x09CD, "bengali"), Triple(0x09D7, 0x09D7, "bengali"),
      Triple(0x09E2, 0x09E3, "bengali"),
      Triple(0x0B82, 0x0B82, "tamil"),
      Triple(0x0BBE, 0x0BC2, "tamil"), Triple(0x0BC6, 0x0BC8, "tamil"),
      Triple(0x0BCA, 0x0BCD, "tamil"), Triple(0x0BD7, 0x0BD7, "tamil"),
      Triple(0x0C00, 0x0C04, "telugu"),
      Triple(0x0C3E, 0x0C44, "telugu"), Triple(0x0C46, 0x0C48, "telugu"),
      Triple(0x0C4A, 0x0C4D, "telugu"), Triple(0x0C55, 0x0C56, "telugu"),
      Triple(0x0C62, 0x0C63, "telugu"),
      Triple(0x0C81, 0x0C83, "kannada"), Triple(0x0CBC, 0x0CBC, "kannada"),
      Triple(0x0CBE, 0x0CC4, "kannada"), Triple(0x0CC6, 0x0CC8, "kannada"),
      Triple(0x0CCA, 0x0CCD, "kannada"), Triple(0x0CD5, 0x0CD6, "kannada"),
      Triple(0x0CE2, 0x0CE3, "kannada"),
      Triple(0x0D01, 0x0D03, "malayalam"),
      Triple(0x0D3E, 0x0D44, "malayalam"), Triple(0x0D46, 0x0D48, "malayalam"),
      Triple(0x0D4A, 0x0D4D, "malayalam"), Triple(0x0D57, 0x0D57, "malayalam"),
      Triple(0x0D62, 0x0D63, "malayalam"),
      Triple(0x0E31, 0x0E31, "thai"), Triple(0x0E34, 0x0E3A, "thai"),
      Triple(0x0E47, 0x0E4E, "thai"),
    )
    /**
     * Same shape as scriptRanges: inclusive first and last code point plus a script name.
     */
    val extraScriptRanges = listOf(
      Triple(0x060C, 0x060C, "arabic"), Triple(0x061B, 0x061B, "arabic"),
      Triple(0x061F, 0x061F, "arabic"), Triple(0x066A, 0x066D, "arabic"),
      Triple(0x0964, 0x0965, "devanagari"),
      Triple(0x055A, 0x055F, "armenian"), Triple(0x0589, 0x058A, "armenian"),
      Triple(0x058D, 0x058F, "armenian"),
      Triple(0x05BE, 0x05BE, "hebrew"), Triple(0x05C0, 0x05C0, "hebrew"),
      Triple(0x05C3, 0x05C3, "hebrew"), Triple(0x05C6, 0x05C6, "hebrew"),
      Triple(0x05F3, 0x05F4, "hebrew"),
      Triple(0x1360, 0x1371, "ethiopic"),
      Triple(0x3001, 0x3002, "cjk"), Triple(0x30FB, 0x30FB, "cjk"),
      Triple(0xFF61, 0xFF65, "cjk"), Triple(0x303C, 0x303C, "cjk"),
      Triple(0x3008, 0x3011, "cjk"), Triple(0x3014, 0x3017, "cjk"),
      Triple(0x0F0A, 0x0F0D, "tibetan"), Triple(0x0F0F, 0x0F10, "tibetan"),
      Triple(0x0E4F, 0x0E4F, "thai"), Triple(0x0E5A, 0x0E5B, "thai"),
      Triple(0x17D4, 0x17DA, "khmer"),
      Triple(0x104A, 0x104F, "myanmar"),
      Triple(0x0EB1, 0x0EB1, "lao"),
    )

    /**
     * Walks by code point over [start, end); an empty range gives false.
     */
    fun containsLetter(text: String, start: Int, end: Int): Boolean {
      var index = start
      while (index < end) {
        val codePoint = text.codePointAt(index)
        if (Character.isLetter(codePoint)) return true
        index += Character.charCount(codePoint)
      }
      return false
    }

    private fun containsLetterOrDigit(text: String, start: Int, end: Int): Boolean {
      var index = start
      while (index < end) {
        val codePoint = text.codePointAt(index)
        if (Character.isLetterOrDigit(codePoint)) return true
        index += Character.charCount(codePoint)
      }
      return false
    }

    /**
     * True only for a mix of whitespace and printable ASCII non-alphanumerics with at least one of
     * the latter; e.g. " -- " is true, while "  " and "a." are false.
     */
    private fun isPunctuationOnly(text: String, start: Int, end: Int): Boolean {
      var index = start
      var punctuation = 0
      while (index < end) {
        val codePoint = text.codePointAt(index)
        when {
          Character.isWhitespace(codePoint) -> index += Character.charCount(codePoint)
          codePoint in 0x21..0x7E && !Character.isLetterOrDigit(codePoint) -> {
            punctuation += 1
            index += Character.charCount(codePoint)
          }
          else -> return false
        }
      }
      return punctuation > 0
    }

    /**
     * The pattern chosen by resolveCandidates sets the test: primary, else secondary, else the
     * rule's own scriptPattern. A find anywhere in the text counts, and each branch also accepts
     * the rule's own check on the whole text.
     */
    fun matchesLanguage(
      rule: LanguageRule,
      text: String,
      q: CandidateResult,
      rules: Collection<LanguageRule>,
    ): Boolean {
      return when {
        q.primaryPattern != null ->
          q.primaryPattern.matcher(text).find() || rule.containsMatch(text)
        q.secondaryPattern != null ->
          q.secondaryPattern.matcher(text).find() || rule.isUniqueMatch(text, rules)
        else ->
          rule.scriptPattern.matcher(text).find() || rule.containsMatch(text)
      }
    }

    fun findLanguageForChar(
      codePoint: Int,
      languageRank: ArrayList<String>,
      ruleByLanguage: LinkedHashMap<String, LanguageRule>,
    ): String? {
      // Returns the first ranked language whose matchPattern matches the single code point
      // exactly, also trying its lowercase form when that differs; null when none matches.
      for (language in languageRank) {
        val rule = ruleByLanguage[language] ?: continue
        val chars = Character.toChars(codePoint)
        if (rule.matchPattern.matcher(String(chars)).matches()) {
          return language
        }
        val lower = Character.toLowerCase(codePoint)
        if (lower != codePoint &&
          rule.matchPattern.matcher(String(Character.toChars(lower))).matches()
        ) {
          return language
        }
      }
      return null
    }

    /**
     * The copy keeps label, forced, explicit, strong and hint, but not numeric, reserved,
     * scriptLocked or fixedLanguage.
     */
    fun copyRunRange(r: TextRun, start: Int, end: Int): TextRun =
      TextRun(start, end, r.label, r.forced, r.explicit).apply {
        strong = r.strong
        hint = r.hint
      }

    /**
     * Cuts one block into letter runs and records each with its model result. A new piece starts
     * at a letter that follows a non-letter, or whose script class differs from the previous
     * letter. Combining marks and apostrophes do not end a run, so "don't stop" yields pieces at 0
     * and 6. Pieces go to target and bySentence in order.
     */
    fun splitRunByScript(
      cancel: CancelCheck,
      text: String,
      target: ArrayList<TextRun>,
      v: TextSegmenter,
      languageRank: ArrayList<String>,
      bySentence: ArrayList<PendingPiece>,
      sentence: Ref.IntRef,
      start: Int,
      end: Int,
    ) {
      val idx = mutableListOf<Int>()
      var lastLetter = false
      var lastScript: String? = null
      var offset = start
      while (offset < end) {
        if (cancel.getAsBoolean()) return
        val cp = text.codePointAt(offset)
        if (Character.isLetter(cp)) {
          val s = when {
            LanguageUtils.isKana(cp) -> "kana"
            else -> when (Character.UnicodeScript.of(cp)) {
              Character.UnicodeScript.HAN -> "han"
              Character.UnicodeScript.HANGUL -> "hangul"
              else -> firstScriptName(text, offset, end)
            }
          }
          if (!lastLetter || s != lastScript) idx.add(offset)
          lastLetter = true
          lastScript = s
        } else if (Character.getType(cp) == Character.NON_SPACING_MARK.toInt() ||
          Character.getType(cp) == Character.COMBINING_SPACING_MARK.toInt() ||
          cp == '\''.code || cp == 0x2019) {
          // Combining marks and apostrophes keep the current letter run.
        } else {
          lastLetter = false
        }
        offset += Character.charCount(cp)
      }

      // A block with no letters is added unlabelled and gets no PendingPiece, so Pass 3 never
      // labels it.
      if (idx.isEmpty()) {
        target.add(TextRun(start, end, null, false, false))
        return
      }

      // The last argument is false for the whole block and true for the sub-spans below; with a
      // single piece, the whole result is reused instead of making a second call.
      val whole = v.model.identify(text.subSequence(start, end), languageRank, { cancel.getAsBoolean() }, false)
      val scripts = ArrayList<String?>(idx.map { firstScriptName(text, it, end) })
      val uniqueScripts = scripts.distinct()

      // For each script block, detect the language.
      val qualified = ArrayList<Identification>()
      for (bi in idx.indices) {
        val bStart = idx[bi]
        val bEnd = idx.getOrNull(bi + 1) ?: end
        qualified.add(if (idx.size == 1) whole else v.model.identify(text.subSequence(bStart, bEnd), languageRank, { cancel.getAsBoolean() }, true))
      }

      // Where a block disagrees with the whole run, check it together with nearby blocks of the same language.
      val fallbacks = arrayOfNulls<Identification>(idx.size)
      val wl = whole.language
      val wc = whole.confidence
      // The neighbour check runs only for a whole result with confidence of at least 0.85 over one
      // non-cjk script. For a disagreeing piece i, pieces i-2..i+2 are checked; if another one
      // agrees, that window is identified as one span, and a result of the same language at 0.95
      // or more covers every piece from the first to the last agreeing index.
      if (wl != null && wc >= 0.85f && uniqueScripts.size == 1 && uniqueScripts.first() != "cjk") {
        for (i in 0 until idx.size) {
          if (cancel.getAsBoolean()) return
          val bl = qualified[i].language
          if (bl == null || bl == wl) continue
          val s = maxOf(0, i - 2)
          val e = minOf(idx.lastIndex, i + 2)
          val agr = ArrayList<Int>()
          for (j in s..e) {
            if (qualified[j].language == bl) agr.add(j)
          }
          if (agr.size >= 2) {
            val bStart = idx[s]
            val bEnd = idx.getOrNull(e + 1) ?: end
            val phrase = v.model.identify(text.subSequence(bStart, bEnd), languageRank, { cancel.getAsBoolean() }, true)
            if (phrase.language == bl && phrase.confidence >= 0.95f) {
              for (j in agr.first()..agr.last()) fallbacks[j] = phrase
            }
          }
        }
      }

      // Assign final language to each split segment of the word.
      val before = bySentence.size
      for (i in idx.indices) {
        if (cancel.getAsBoolean()) return
        // The first piece starts at the block start, so it includes any leading non-letters, while
        // its identification used the text from idx[0].
        val tStart = if (i == 0) start else idx[i]
        val tEnd = idx.getOrNull(i + 1) ?: end
        val run = TextRun(tStart, tEnd, null, false, false)
        var q = qualified[i]
        val script = firstScriptName(text, tStart, tEnd)
        val singleScript = uniqueScripts.singleOrNull()

        // A piece is held to the whole block's language when the block has one non-cjk script, or
        // when the whole is jpn, the script is cjk and the piece starts with Han.
        val expected = if (singleScript != null && singleScript != "cjk") true else
          (wl == "jpn" && singleScript == "cjk" &&
            Character.UnicodeScript.of(text.codePointAt(idx[i])) == Character.UnicodeScript.HAN)

        // Fall back to the whole run's language where a block disagrees with it.
        if (wl != null && expected && wc >= 0.85f && q.language != wl &&
          q.reason != "model_error" && q.reason != "model_unavailable"
        ) {
          // A disagreeing cjk piece is identified again together with its previous and next
          // pieces, and the result is kept only as jpn or zho; other pieces take the neighbour
          // phrase result. Failing both, the whole block's language is used with reason
          // clause_evidence. Model error results keep their own result.
          q = if (script == "cjk") {
            val cs = idx[maxOf(0, i - 1)]
            val ce = idx.getOrNull(i + 2) ?: end
            v.model.identify(text.subSequence(cs, ce), languageRank, { cancel.getAsBoolean() }, true)
              .takeIf { it.language == "jpn" || it.language == "zho" }
          } else {
            fallbacks[i]
          } ?: Identification(wl, wc, "clause_evidence")
        }

        target.add(run)
        // clause is the whole block result and clauseFamily its single script, or null for mixed
        // scripts; scope is the current counter value.
        bySentence.add(PendingPiece(run, script, q, whole, uniqueScripts.singleOrNull(), sentence.element))
      }

      // If any piece disagrees with the whole run, drop the shared script so the run's language is not reused.
      val clauseWords = bySentence.subList(before, bySentence.size)
      if (clauseWords.isEmpty()) return
      if (clauseWords.none { it.word.language != null && it.word.language != wl }) return
      // With clauseFamily null, the family == clauseFamily tests in Pass 3 fail for these pieces,
      // since each piece's family is a non-null script name.
      for (i in before until bySentence.size) bySentence[i].clauseFamily = null
    }

    /**
     * Names the script of the first letter in [start, end): cjk for kana and Han, otherwise the
     * lowercase Unicode script name such as latin or cyrillic; null when there is no letter.
     */
    fun firstScriptName(text: String, start: Int, end: Int): String? {
      var index = start
      while (index < end) {
        val codePoint = text.codePointAt(index)
        if (Character.isLetter(codePoint)) {
          return if (LanguageUtils.isKana(codePoint)) {
            "cjk"
          } else {
            val script = Character.UnicodeScript.of(codePoint)
            if (script == Character.UnicodeScript.HAN) {
              "cjk"
            } else {
              script.name.lowercase(Locale.ROOT)
            }
          }
        }
        index += Character.charCount(codePoint)
      }
      return null
    }

    /**
     * Returns the end of a number that starts at start, or start itself when none begins there.
     * The accepted shape is an optional currency sign, an optional plus or minus, digits, more
     * groups of separator plus digits, and an optional percent sign. E.g. "$1,234.5%" read from 0
     * returns 9, its full length.
     */
    private fun numberEnd(text: String, start: Int, cancel: CancelCheck): Int {
      val index = start
      var codePoint = Character.codePointAt(text, index)
      var afterMark = index
      if (codePoint == '$'.code || codePoint == '\u00A3'.code || codePoint == '\u00A5'.code ||
        codePoint == '\u20AC'.code || codePoint == '\uFFE5'.code
      ) {
        afterMark = index + Character.charCount(codePoint)
        // A currency sign at the very end of the text is not a number.
        if (afterMark == text.length) return start
        codePoint = Character.codePointAt(text, afterMark)
      }
      if (codePoint == '+'.code || codePoint == '-'.code || codePoint == '\u2212'.code) {
        afterMark += Character.charCount(codePoint)
        // A plus or minus sign at the very end of the text is not a number either.
        if (afterMark == text.length) return start
      }

      var afterDigits = LanguageUtils.scanDigits(text, afterMark, cancel)
      if (afterDigits == afterMark) {
        return start
      }
      // A digit followed by a variation selector or a keycap mark is an emoji, not a number.
      if (afterDigits < text.length) {
        if (Character.codePointAt(text, afterDigits) == 0xFE0F ||
          Character.codePointAt(text, afterDigits) == 0x20E3) {
          return start
        }
      }
      while (afterDigits < text.length) {
        if (cancel.getAsBoolean()) return start
        codePoint = Character.codePointAt(text, afterDigits)
        val separator =
          codePoint == '.'.code || codePoint == ','.code || codePoint == ':'.code ||
            codePoint == '/'.code || codePoint == '-'.code || codePoint == '\uFF0E'.code ||
            codePoint == '\uFF0C'.code || codePoint == 0x066B || codePoint == 0x066C
        // A separator that ends the text, or is not followed by digits, stays outside the number,
        // so "12-" ends at 2 and "12.5." ends at 4.
        if (!separator || afterDigits + Character.charCount(codePoint) == text.length) {
          break
        }
        val next = LanguageUtils.scanDigits(
          text,
          afterDigits + Character.charCount(codePoint),
          cancel,
        )
        if (next == afterDigits + Character.charCount(codePoint)) {
          break
        }
        afterDigits = next
      }
      if (afterDigits < text.length) {
        codePoint = Character.codePointAt(text, afterDigits)
        if (codePoint == '%'.code || codePoint == '\uFF05'.code) {
          afterDigits += Character.charCount(codePoint)
        }
      }
      return afterDigits
    }

    /**
     * Replaces every non-reserved run with its pieces, cutting each number out as a numeric run
     * labelled with fallback and marked forced when fallback is non-null. A run with no number is
     * still rebuilt through subRun, so its label survives only under subRun's CharFilter test. A
     * cancel inside a run returns with that run unchanged.
     */
    fun splitNumericSpans(
      text: String,
      target: ArrayList<TextRun>,
      fallback: String?,
      cancel: CancelCheck,
    ) {
      var index = 0
      while (index < target.size && !cancel.getAsBoolean()) {
        val section = target[index]
        if (section.reserved) {
          index += 1
          continue
        }
        val pieces = mutableListOf<TextRun>()
        var pos = section.start
        var end = section.start
        while (end < section.end) {
          val end2 = numberEnd(text, end, cancel)
          if (cancel.getAsBoolean()) {
            return
          }
          if (end2 > end) {
            // numberEnd scans the whole text, so a number that runs into the next run is clipped
            // at this run's end.
            val chunkEnd = minOf(end2, section.end)
            if (pos < end) {
              pieces += subRun(text, section, pos, end)
            }
            val run = TextRun(
              start = end,
              end = chunkEnd,
              label = fallback,
              forced = fallback != null,
              explicit = false,
            )
            run.numeric = true
            pieces += run
            pos = chunkEnd
            end = pos
          } else {
            end += Character.charCount(text.codePointAt(end))
          }
        }
        if (pos < section.end) {
          pieces += subRun(text, section, pos, section.end)
        }
        target.removeAt(index)
        target.addAll(index, pieces)
        index += pieces.size
      }
    }

    /**
     * Copies label, explicit, strong and hint into the new range only when at least one of its
     * code points passes CharFilter(1); otherwise the piece is plain and unlabelled. forced is
     * never copied.
     */
    fun subRun(text: String, r: TextRun, start: Int, end: Int): TextRun {
      val fallbackUsed = text.substring(start, end).codePoints().anyMatch(CharFilter(1))
      val label = if (fallbackUsed) r.label else null
      val explicit = fallbackUsed && r.explicit
      return TextRun(
        start = start,
        end = end,
        label = label,
        forced = false,
        explicit = explicit,
      ).apply {
        strong = fallbackUsed && r.strong
        hint = if (fallbackUsed) r.hint else null
      }
    }

    /**
     * Splits each plain run at code points that languageForCodePoint ties to a name. Consecutive
     * code points with the same name form one scriptLocked run with that name as fixedLanguage;
     * everything else merges into copies of the original run.
     */
    fun splitRunsByCharClass(text: String, target: ArrayList<TextRun>, cancel: CancelCheck) {
      var idx = 0
      while (idx < target.size && !cancel.getAsBoolean()) {
        val r = target[idx]
        // Numeric runs, reserved runs and runs flagged by hasNeighbourFlag are left whole.
        if (r.numeric || r.reserved || LanguageUtils.hasNeighbourFlag(idx, target)) {
          idx++
          continue
        }

        val ranges = mutableListOf<Triple<Int, Int, String?>>()
        var offset = r.start
        while (offset < r.end) {
          if (cancel.getAsBoolean()) return
          val cp = text.codePointAt(offset)
          val end = offset + Character.charCount(cp)
          var language = LanguageUtils.languageForCodePoint(cp)

          // A combining mark after a letter of its own script stays with that letter.
          if (language != null && Character.getType(cp) in markCategories && offset > r.start) {
            val before = text.codePointBefore(offset)
            val beforeScript = Character.UnicodeScript.of(before)
            val attachable = Character.isLetter(before) &&
              beforeScript.name.lowercase(Locale.ROOT) == language
            if (attachable) {
              language = null
            }
          }

          if (language != null) {
            val last = ranges.lastOrNull()
            if (last != null && last.third == language) {
              ranges[ranges.lastIndex] = Triple(last.first, end, language)
            } else {
              ranges += Triple(offset, end, language)
            }
          } else {
            // Whitespace extends whichever range came last, named or not.
            if (ranges.isNotEmpty() && Character.isWhitespace(cp)) {
              val last = ranges.last()
              ranges[ranges.lastIndex] = Triple(last.first, end, last.third)
            } else {
              val last = ranges.lastOrNull()
              if (last != null && last.third == null) {
                ranges[ranges.lastIndex] = Triple(last.first, end, null)
              } else {
                ranges += Triple(offset, end, null)
              }
            }
          }
          offset = end
        }

        val split = mutableListOf<TextRun>()
        for (spec in ranges) {
          if (spec.third == null) {
            split += copyRunRange(r, spec.first, spec.second)
          } else {
            val e = TextRun(
              start = spec.first,
              end = spec.second,
              label = null,
              forced = false,
              explicit = false,
            )
            e.scriptLocked = true
            e.fixedLanguage = spec.third
            split += e
          }
        }

        // A run that yields one plain copy is left as it is; a run made of a single named range is
        // still replaced by its scriptLocked form.
        if (split.size == 1 && !split[0].scriptLocked && split[0].fixedLanguage == null) {
          idx++
          continue
        }
        target.removeAt(idx)
        target.addAll(idx, split)
        idx += split.size
      }
    }

    /**
     * Builds a segment from a run. group is NONE for forced, numeric or reserved runs; otherwise
     * it is the script of the first letter, or latin when there is none. spaceBefore mirrors
     * explicit, pauseAfter mirrors strong, emphasis marks forced or numeric runs, and tag carries
     * the hint.
     */
    fun buildSegment(text: String, r: TextRun): TextSegment {
      val special = r.forced || r.numeric
      val grp = if (special || r.reserved) {
        ScriptKind.NONE
      } else {
        var name = "latin"
        var offset = r.start
        while (offset < r.end) {
          val codePoint = text.codePointAt(offset)
          if (!Character.isLetter(codePoint)) {
            offset += Character.charCount(codePoint)
            continue
          }
          name = when (Character.UnicodeScript.of(codePoint)) {
            Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> "cjk"
            Character.UnicodeScript.HANGUL -> "hangul"
            Character.UnicodeScript.LATIN -> "latin"
            Character.UnicodeScript.CYRILLIC -> "cyrillic"
            Character.UnicodeScript.ARABIC -> "arabic"
            else -> "other"
          }
          break
        }
        LanguageUtils.scriptFromName(name)
      }
      return TextSegment(
        text = text.substring(r.start, r.end),
        label = r.label,
        spaceBefore = r.explicit,
        pauseAfter = r.strong,
        group = grp,
        emphasis = special,
        priority = r.start,
        order = r.end,
        tag = r.hint,
      )
    }

  }
}
