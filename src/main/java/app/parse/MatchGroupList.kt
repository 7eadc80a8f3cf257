/*
 * A list whose contents come either from a NodeMap's values or from the capture groups of a
 * RegexMatchResult, depending on kind. Only the group view goes through group(index), which builds
 * each element from the matcher's start and end positions.
 */
package app.parse

import app.regex.FunctionAdapter
import app.regex.MatchGroup
import app.regex.RegexMatchResult
import app.regex.rangeOf
import app.voice.BaseCollection
import app.voice.CollectionIndices
import app.voice.CollectionOps
import app.voice.MappedSequence
import app.voice.SequenceIterator

/**
 * Kind 0 views the values of a [NodeMap]; any other kind views the groups of a [RegexMatchResult].
 */
class MatchGroupList(
    @JvmField val kind: Int,
    @JvmField val source: Any,
) : BaseCollection<Any?>() {

    /**
     * The group view counts group 0 along with the numbered groups, so a pattern with two groups
     * gives size 3.
     */
    override val size: Int
        get() = when (kind) {
            0 -> (source as NodeMap).size
            else -> (source as RegexMatchResult).matcher.groupCount() + 1
        }

    fun group(index: Int): MatchGroup? {
        val result = source as RegexMatchResult
        val matcher = result.matcher
        val range = rangeOf(matcher.start(index), matcher.end(index))
        // A negative range start gives null instead of a MatchGroup, so callers must handle groups
        // that took no part in the match.
        return if (range.first >= 0) MatchGroup(matcher.group(index), range) else null
    }

    override fun contains(element: Any?): Boolean =
        when (kind) {
            0 -> (source as NodeMap).containsValue(element)
            else -> (element == null || element is MatchGroup) && super.contains(element)
        }

    override fun isEmpty(): Boolean =
        when (kind) {
            // Kind 1 always reports non-empty, since its size is never below 1; every other kind
            // uses the size-based default.
            1 -> false
            else -> super.isEmpty()
        }

    override fun iterator(): Iterator<Any?> =
        when (kind) {
            0 -> {
                val table = source as NodeMap
                CachedAudioIterator(table.format, Array<CachedAudio>(8) { PhraseCache(2) })
            }
            else -> SequenceIterator(
                MappedSequence(
                    CollectionOps.asSequence(CollectionIndices.indicesOf(this)),
                    FunctionAdapter(0, this),
                ),
            )
        }
}
