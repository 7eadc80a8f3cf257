/*
 * Finds phone numbers and verification-code values in text, and lets dictionary entries rewrite
 * text while earlier edits are still pending. detect applies each entry's segments to a
 * TextResolver, carrying masked flags and empty-replacement boundaries forward. It then gathers
 * ASCII tokens, verification-code values and mainland phone numbers, dropping numbers inside links
 * or next to units and symbols. mask applies entries around pending placeholder edits, using
 * mapOffset, mapTo and remapSpans to move offsets between text versions. applyFinalEdits later
 * writes the surviving replacements and adds a span for each changed one.
 */
package app.dictionary

import app.detection.DetectionResult
import app.entries.EntryHolder
import app.langid.AnnotatedText
import app.langid.TextSpan
import app.text.TextResolver
import kotlin.math.max
import textutil.normalizeSpans
import tts.vocalizer.support.AppUtils

/**
 * Only tested for presence in detect; if no keyword occurs anywhere, none of the three value
 * patterns run.
 */
private val verifyCodePattern = Regex(
    "(?:(?:短信|手机|登录|注册|支付|安全|身份)?(?:验证码|校验码|动态码)|验证代码|短信码|一次性密码|一次性口令)",
)

/**
 * Keyword first, then optional quotes, brackets or spaces, an optional 是/为, an optional ':', '：'
 * or '='. Group 1 is the value: a 3-4-4 digit layout split by spaces, tabs or hyphens, or any
 * digit run not preceded by a digit.
 */
private val verifyCodeValuePattern = Regex(
    "(?:(?:短信|手机|登录|注册|支付|安全|身份)?(?:验证码|校验码|动态码)|验证代码|短信码|一次性密码|一次性口令)" +
        "[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*" +
        "(?:(?:是|为)[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*)?" +
        "[:：=]?[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*" +
        "((?:[0-9]{3}(?:[ \\t]{1,3}[0-9]{4}[ \\t]{1,3}[0-9]{4}|-[0-9]{4}-[0-9]{4})|(?<![0-9])[0-9]+))",
)

/**
 * Reverse order: value (group 1), then 是/为, an optional possessive or "this time" phrase, then the
 * keyword.
 */
private val verifyCodeReversePattern = Regex(
    "((?:[0-9]{3}(?:[ \\t]{1,3}[0-9]{4}[ \\t]{1,3}[0-9]{4}|-[0-9]{4}-[0-9]{4})|(?<![0-9])[0-9]+))" +
        "[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*" +
        "(?:是|为)" +
        "[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*" +
        "(?:(?:(?:您|你)的|本次|此次)[\\s\\p{Z}\\\"'“”‘’「」『』()（）\\[\\]【】]*)?" +
        "(?:(?:短信|手机|登录|注册|支付|安全|身份)?(?:验证码|校验码|动态码)|验证代码|短信码|一次性密码|一次性口令)",
)

/**
 * Value followed by the keyword inside round or square brackets, full-width or ASCII.
 */
private val verifyCodeBracketPattern = Regex(
    "((?:[0-9]{3}(?:[ \\t]{1,3}[0-9]{4}[ \\t]{1,3}[0-9]{4}|-[0-9]{4}-[0-9]{4})|(?<![0-9])[0-9]+))" +
        "\\s*[(（【\\[]\\s*" +
        "(?:(?:短信|手机|登录|注册|支付|安全|身份)?(?:验证码|校验码|动态码)|验证代码|短信码|一次性密码|一次性口令)" +
        "\\s*[)）】\\]]",
)

/**
 * Anchored at $, so it only matches when a negation word lies within 16 characters of the end of
 * the prefix, with no sentence punctuation in between.
 */
private val negationPattern = Regex("(?:不是|并非|无需|无须|没有|无|不要|不需要)[^。！？!?;；\\n]{0,16}$")

/**
 * Group 1 is the 11-digit number starting 1[3-9], contiguous or in 3-4-4 groups; an optional +86
 * stays outside the group. The lookarounds reject numbers touching letters, digits or underscores.
 */
private val mainlandPhonePattern = Regex(
    "(?<![0-9A-Za-z_])(?:\\+86[ \\t-]?)?(1[3-9][0-9](?:[0-9]{8}|[ \\t]{1,3}[0-9]{4}[ \\t]{1,3}[0-9]{4}|-[0-9]{4}-[0-9]{4}))(?![0-9A-Za-z_])",
)

/**
 * URLs (scheme in group 1, www form in group 2), e-mail-like text, dotted names and slash or
 * drive-letter paths. Any number overlapping one of these is not reported.
 */
private val linkPatterns = listOf(
    Regex("(?i)(?:(?<![a-z0-9+.-])[0-9+.-]*([a-z][a-z0-9+.-]*://[^\\s<>\\\"“”「」『』]+)|(www\\.[^\\s<>\\\"“”「」『』]+))"),
    Regex("(?:\\G|(?<![A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]))[A-Za-z0-9.!#$%&'*+/=?^_`{|}~-]+@[A-Za-z0-9.-]+"),
    Regex("(?:\\G|(?<![\\p{L}0-9_()（）-]))[\\p{L}0-9_()（）-]+(?:\\.[\\p{L}0-9_()-]+)+"),
    Regex("(?:[A-Za-z]:)?[/\\\\][^\\s<>\\\"“”「」『』,，;；]+"),
)

/**
 * Anchored at the start after optional whitespace, so "50 元" or "30%" means the number is a
 * quantity, not a code.
 */
private val unitSuffixPattern = Regex(
    "^\\s*(?:元|美元|块|个|人|次|件|年|月|日|号|位|分钟|秒|米|公斤|千克|%|％)",
)

fun mask(
    text: AnnotatedText,
    initialEdits: ArrayList<TextEdit>,
    entries: ArrayList<CompiledEntry>,
): AnnotatedTextGuard {
    // Collects the index of every pending edit that a protected span overlapped in any round.
    val globalExcluded = mutableSetOf<Int>()
    var currentText = text
    var edits = initialEdits
    for (entry in entries) {
        // With no pending edits, the entry rewrites the text directly and no mapping is needed.
        if (edits.isEmpty()) {
            val rewriter = EntryRewriter(entry)
            currentText = currentText.transformText { rewriter.rewrite(it) }
            continue
        }

        // Placeholders stand in for every pending edit, giving the text as if all edits were
        // already applied.
        val afterSegments = edits.map { Segment(it.placeholder, it.start, it.end) }
        val allApplied = AppUtils.applyEditsToText(currentText, afterSegments)
        // Each edit's range in that placeholder text, kept in the same order as edits for
        // mapOffset's index pairing.
        val mappedOriginal = remapSpans(edits, afterSegments, false)

        val matchedBefore = AppUtils.findMatches(currentText, entry)
        // Edits touched by a match already present in the current text are protected from this
        // entry.
        val protectedEdits = edits.filter { edit -> matchedBefore.any { it.overlapsRange(edit.start, edit.end) } }
        val protectedEditIds = protectedEdits.map { it.index }.toSet()

        // Matches that only appear once the placeholders are in place.
        val overlappingAfter = AppUtils.findMatches(allApplied, entry)
        val processed = mutableListOf<Segment>()
        // A placeholder-text match is kept only if it touches some placeholder, touches no
        // protected edit and is not the image of a match that already existed.
        for (matchAfter in overlappingAfter) {
            if (mappedOriginal.isEmpty()) continue
            val hasMappedOverlap = mappedOriginal.any { matchAfter.overlapsRange(it.start, it.end) }
            if (!hasMappedOverlap) continue

            val overlapsValidEdit = mappedOriginal.any {
                protectedEditIds.contains(it.index) && matchAfter.overlapsRange(it.start, it.end)
            }
            if (overlapsValidEdit) continue

            // Snapping maps a before-match boundary that falls inside a resized edit to that
            // placeholder's start (or end for the match end), so the overlap test cannot trip
            // mapOffset's length check.
            val hasOriginalBeforeReplacement = matchedBefore.any {
                matchAfter.overlapsRange(
                    mapOffset(it.start, edits, mappedOriginal, snapToSegment = true),
                    mapOffset(it.end, edits, mappedOriginal, snapToSegment = true, preferSegmentEnd = true),
                )
            }
            if (hasOriginalBeforeReplacement) continue

            processed.add(matchAfter)
        }

        // Only placeholders that a newly created match depends on are applied; the others stay
        // pending.
        val editsInsideIntermediate = mappedOriginal.filter { edit ->
            processed.any { it.overlapsRange(edit.start, edit.end) }
        }
        val allowedOriginalIds = editsInsideIntermediate.map { it.index }.toSet()

        val filteredOriginalEdits = edits.filter { allowedOriginalIds.contains(it.index) }
        val filteredSegments = filteredOriginalEdits.map { Segment(it.placeholder, it.start, it.end) }
        val filteredAfterEntry = AppUtils.applyEditsToText(currentText, filteredSegments)

        // Positions of all edits in filteredAfterEntry, the mapping target for both kinds of
        // protected span.
        val mappedFilteredOriginalEdits = remapSpans(edits, filteredSegments, false)

        // Processed matches are in placeholder-text coordinates and earlier matches in
        // current-text coordinates, so each is mapped from its own source edit list. mapOffset
        // throws if an offset lands strictly inside an edit whose length changed.
        val protectedOriginalSegments = processed.map { mapTo(mappedFilteredOriginalEdits, it, mappedOriginal) }
        val previousSpansMapped = matchedBefore.map { mapTo(mappedFilteredOriginalEdits, it, edits) }
        val combinedProtectedSpans = (protectedOriginalSegments + previousSpansMapped)
            .sortedWith(compareBy<Segment> { it.start }.thenBy { it.end })
        // The entry's matches are written over the text that has the selected placeholders.
        currentText = AppUtils.applyEditsToText(filteredAfterEntry, combinedProtectedSpans)
        // Edits overlapped by a written span are recorded as excluded for applyFinalEdits'
        // callers.
        val updatedGlobalExcluded = mappedFilteredOriginalEdits.filter { edit ->
            combinedProtectedSpans.isNotEmpty() && combinedProtectedSpans.any { it.overlapsRange(edit.start, edit.end) }
        }
        globalExcluded.addAll(updatedGlobalExcluded.map { it.index })

        // dropReplaced removes edits covered by a written span; the rest shift to the rewritten
        // text.
        edits = remapSpans(mappedFilteredOriginalEdits, combinedProtectedSpans, true)
    }
    return AnnotatedTextGuard(currentText, edits, globalExcluded)
}

fun applyFinalEdits(guard: AnnotatedTextGuard, excluded: Set<Int>): AnnotatedText {
    // Sorting by start matters: delta below accumulates the length change of earlier edits.
    val finalEdits = guard.edits.filter { !excluded.contains(it.index) }.sortedBy { it.start }
    val finalSegments = finalEdits.map { Segment(it.replacement, it.start, it.end) }
    var masked = AppUtils.applyEditsToText(guard.text, finalSegments)

    // Example: edits (2,5,"ab") and (8,9,"xyz") give spans (2,4), then delta -1, then (7,10).
    if (finalEdits.isNotEmpty() && finalEdits.any { it.changed }) {
        val finalSpans = masked.spans.toMutableList()
        var delta = 0
        for (edit in finalEdits) {
            if (edit.changed && edit.replacement.isNotEmpty()) {
                val start = edit.start + delta
                finalSpans.add(TextSpan(start, edit.replacement.length + start))
            }
            // Unchanged and empty edits still shift later spans, so delta is updated for every
            // edit.
            delta += edit.replacement.length - (edit.end - edit.start)
        }
        masked = AnnotatedText(masked.text, normalizeSpans(finalSpans))
    }

    return masked
}

fun isChineseLanguageCode(languageCode: String): Boolean {
    // Exactly these three codes count; "zh" or "zh-CN" return false.
    return languageCode == "zho" || languageCode == "iii" || languageCode == "yue"
}

fun mapTo(mappedEdits: ArrayList<TextEdit>, segment: Segment, outerEdits: List<TextEdit>): Segment {
    // Both ends go through the same edit pair, so a segment inside a resized edit hits mapOffset's
    // check.
    return segment.copy(
        start = mapOffset(segment.start, outerEdits, mappedEdits),
        end = mapOffset(segment.end, outerEdits, mappedEdits),
    )
}

// Moves each edit to its position after the segments were applied; with dropReplaced, edits hit by a segment are left out.
fun remapSpans(edits: List<TextEdit>, segments: List<Segment>, dropReplaced: Boolean): ArrayList<TextEdit> {
    val adjusted = ArrayList<TextEdit>()
    for (edit in edits) {
        // Only the first overlapping segment is used for the edit.
        val segment = segments.firstOrNull { it.overlapsRange(edit.start, edit.end) }
        val mapped = if (!dropReplaced || segment == null) {
            // An overlapped edit keeps its shifted start, but its length becomes that segment's
            // text length.
            if (segment != null) {
                edit.copy(
                    start = AppUtils.computeShiftedOffset(edit.start, segments.filter { it.end <= edit.start }),
                    end = segment.text.length + AppUtils.computeShiftedOffset(edit.start, segments.filter { it.end <= edit.start }),
                )
            } else {
                // Untouched edits shift both ends by the segments' length changes.
                edit.copy(
                    start = AppUtils.computeShiftedOffset(edit.start, segments),
                    end = AppUtils.computeShiftedOffset(edit.end, segments),
                )
            }
        } else {
            null
        }
        if (mapped != null) {
            adjusted += mapped
        }
    }
    return adjusted
}

fun EntryHolder.detect(
    text: String,
    asciiCandidateTokens: (String) -> List<IntRange>,
    languageHintResolver: (String) -> String,
): DetectionResult {
    // Starts with no masked characters and no boundaries.
    var resolver = TextResolver(text, BooleanArray(text.length), emptySet())

    // Each entry rewrites the text; the masked flags and empty-replacement boundaries follow the edits.
    for (entry in entries) {
        val baseText = resolver.resolver
        // Segments must be ascending and non-overlapping; a negative gap would make arraycopy
        // throw.
        val edits = entry.findSegments(baseText)
        if (edits.isEmpty()) continue
        val editedText = AppUtils.buildEditedString(baseText, edits)
        val editedMaskedFlags = BooleanArray(editedText.length)
        val editedBoundaries = mutableSetOf<Int>()
        var editedPos = 0
        var basePos = 0
        // Example: "abcdef" with (2,4,"X") copies flags 0-1, marks position 2 as masked, then
        // copies the last two flags to positions 3-4.
        for (edit in edits) {
            val editStart = edit.start
            val gap = editStart - basePos
            System.arraycopy(resolver.state, basePos, editedMaskedFlags, editedPos, gap)
            editedPos += gap
            val editLength = edit.text.length
            for (j in 0 until editLength) {
                editedMaskedFlags[editedPos + j] = true
            }
            // An empty replacement leaves no masked characters, so its position is kept as a
            // boundary.
            if (edit.text.isEmpty()) {
                editedBoundaries.add(editedPos)
            }
            editedPos += editLength
            basePos = edit.end
        }
        System.arraycopy(resolver.state, basePos, editedMaskedFlags, editedPos, baseText.length - basePos)

        // Old boundaries inside an edited range snap to its start before shifting into the new
        // text.
        for (boundary in resolver.holder) {
            val mappedEditEnd = edits.firstOrNull { boundary >= it.start && boundary < it.end }?.start ?: boundary
            val mappedBoundary = AppUtils.computeShiftedOffset(mappedEditEnd, edits)
            editedBoundaries.add(mappedBoundary)
        }

        resolver = TextResolver(editedText, editedMaskedFlags, editedBoundaries)
    }
    val workingText = resolver.resolver

    val asciiMatches = asciiCandidateTokens(workingText).map { tokenRange ->
        require(!tokenRange.isEmpty() && tokenRange.first >= 0 && tokenRange.last < workingText.length)
        val end = tokenRange.last + 1
        val token = workingText.substring(tokenRange.first, end)
        val codePoint = workingText.codePointAt(tokenRange.first)
        DownloadRequest(
            start = tokenRange.first,
            end = end,
            preserve = false,
            canonicalValue = token,
            phoneHint = codePoint,
        )
    }
    // Tokens for which isInRanges is false are reported and also suppress overlapping phones and
    // codes below.
    val protectedSensitiveRanges = asciiMatches.filter { token ->
        !resolver.isInRanges(token.start, token.end)
    }

    val phoneMatches = mainlandPhonePattern.findAll(workingText).toList()
    val verifyCodeKeywordExists = verifyCodePattern.containsMatchIn(workingText)
    val verifyCodeMatches =
        if (verifyCodeKeywordExists) {
            listOf(verifyCodeValuePattern, verifyCodeReversePattern, verifyCodeBracketPattern)
                .map { pattern -> pattern to pattern.findAll(workingText).toList() }
        } else {
            emptyList()
        }
    val sensitiveRanges: List<DownloadRequest> =
        if (phoneMatches.isEmpty() && verifyCodeMatches.all { it.second.isEmpty() }) {
            emptyList()
        } else {
            // Links, e-mail addresses, domains and paths; numbers inside them are not reported.
            val protectedLinkRanges = ArrayList<IntRange>()
            linkPatterns.forEachIndexed { index, pattern ->
                protectedLinkRanges +=
                    pattern.findAll(workingText)
                        .map { match ->
                            if (index == 0) (match.groups[1] ?: match.groups[2])?.range ?: match.range else match.range
                        }
                        .toList()
            }
            val protectedCodeRanges = mutableListOf<DownloadRequest>()
            for ((pattern, matches) in verifyCodeMatches) {
                for (match in matches) {
                    val valueGroup = match.groups[1] ?: continue
                    val valueEnd = valueGroup.range.last + 1
                    // For the forward pattern the negation window ends before the keyword;
                    // otherwise it runs to the value's end. Example: reverse match at 30 with
                    // value ending at 36 checks text[6,36).
                    val replacementWindowEnd =
                        if (pattern === verifyCodeValuePattern) {
                            match.range.first
                        } else {
                            valueEnd
                        }
                    val prefix = workingText.substring(
                        max(0, match.range.first - 24),
                        replacementWindowEnd.coerceAtLeast(match.range.first),
                    )
                    if (negationPattern.containsMatchIn(prefix)) continue
                    val start = valueGroup.range.first
                    if (!isStandaloneNumber(protectedLinkRanges, workingText, start, valueEnd)) continue
                    // The value pattern runs first, so an overlapping code from a later pattern is
                    // dropped.
                    val overlapsSensitiveToken =
                        protectedCodeRanges.any { it.start < valueEnd && start < it.end }
                    if (overlapsSensitiveToken) continue
                    protectedCodeRanges +=
                        DownloadRequest(
                            start = start,
                            end = valueEnd,
                            preserve = true,
                            canonicalValue = valueGroup.value,
                        )
                }
            }
            val secondaryRanges = mutableListOf<DownloadRequest>()
            for (match in phoneMatches) {
                val phoneGroup = match.groups[1]!!
                val phoneRange = phoneGroup.range
                val end = phoneRange.last + 1
                val rangeStartForPrefix = match.range.first
                val start = phoneRange.first
                // With a +86 prefix the check starts at the match, so the character before '+' is
                // tested rather than '+', which would fail the sign rule.
                val valid =
                    if (rangeStartForPrefix < start) {
                        isStandaloneNumber(protectedLinkRanges, workingText, match.range.first, end)
                    } else {
                        isStandaloneNumber(protectedLinkRanges, workingText, start, end)
                    }
                val request =
                    if (valid && protectedCodeRanges.none { it.start < end && start < it.end }) {
                        val prefix = workingText.substring(match.range.first, start)
                        DownloadRequest(
                            start = start,
                            end = end,
                            preserve = false,
                            canonicalValue = phoneGroup.value,
                            candidateKey = prefix,
                        )
                    } else {
                        null
                    }
                if (request != null) secondaryRanges += request
            }
            (protectedCodeRanges + secondaryRanges.toList()).sortedBy { it.start }
        }
    val filteredMatches = mutableListOf<DownloadRequest>()
    for (request in sensitiveRanges) {
        // A request is dropped when isInRanges is true or a reported token starts before its end
        // and ends after its anchor().
        val covered =
            resolver.isInRanges(request.start, request.end) ||
                protectedSensitiveRanges.any { token ->
                    token.start < request.end && token.end > request.anchor()
                }
        if (!covered) {
            filteredMatches += request
        }
    }
    // Codes, phones and tokens are merged and ordered by start.
    val allMatches = (filteredMatches + protectedSensitiveRanges).sortedBy { it.start }

    return DetectionResult(resolver, allMatches, emptyMap(), languageHintResolver)
}

// Maps an offset through edits whose positions changed from edits to mappedEdits.
fun mapOffset(
    offset: Int,
    edits: List<TextEdit>,
    mappedEdits: ArrayList<TextEdit>,
    snapToSegment: Boolean = false,
    preferSegmentEnd: Boolean = false,
): Int {
    // Walks edits and mappedEdits in parallel, so mappedEdits must be at least as long and both
    // ascending.
    var index = 0
    var delta = 0
    for (source in edits) {
        val mapped = mappedEdits[index++]
        // Offsets before this edit use only the shift of the edits already passed.
        if (offset < source.start) break
        if (offset == source.start) return mapped.start
        if (offset == source.end) return mapped.end
        // Example: edit (2,5) mapped to (2,3): offset 7 gives 5, offset 5 gives 3, offset 3 gives
        // 2 with snapping (3 with preferSegmentEnd) and fails the check without it.
        if (offset < source.end) {
            if (snapToSegment && source.end - source.start != mapped.end - mapped.start) {
                return if (preferSegmentEnd) mapped.end else mapped.start
            }
            check(source.end - source.start == mapped.end - mapped.start)
            return mapped.start + offset - source.start
        }
        // Shift after this edit, applied to offsets past all later edits.
        delta = mapped.end - source.end
    }
    return offset + delta
}

fun isStandaloneNumber(
    protectedRanges: ArrayList<IntRange>,
    text: String,
    start: Int,
    end: Int,
): Boolean {
    // Protected ranges use an inclusive last; end is exclusive.
    if (protectedRanges.any { range -> start <= range.last && range.first < end }) return false

    // Text edges give null, which counts as a boundary.
    val previousChar = text.getOrNull(start - 1)
    val nextChar = text.getOrNull(end)
    if (previousChar.isWordCharacter() || nextChar.isWordCharacter()) return false
    // A sign, currency symbol or slash before the digits marks an amount or fraction.
    if (previousChar != null && "+-−￥¥$€£/".contains(previousChar)) return false
    // Example: in "3.14" the value "14" fails because '.' follows a digit.
    if (previousChar != null && ".,:．".contains(previousChar) && text.getOrNull(start - 2)?.isDigit() == true) return false
    // A slash, percent, variation selector or keycap mark after the digits rejects the number.
    if (nextChar != null && "/%％\uFE0F\u20E3".contains(nextChar)) return false
    if (nextChar != null && ".,:．".contains(nextChar) && text.getOrNull(end + 1)?.isDigit() == true) return false
    // Digits followed by a hyphen and a digit form a range such as "12-34".
    if (nextChar == '-' && text.getOrNull(end + 1)?.isDigit() == true) return false

    return !unitSuffixPattern.containsMatchIn(text.substring(end))
}

/**
 * Digits (any isDigit), ASCII letters and underscore count; null counts as no word character.
 */
fun Char?.isWordCharacter(): Boolean = this?.let { it.isDigit() || it in 'a'..'z' || it in 'A'..'Z' || it == '_' } == true
