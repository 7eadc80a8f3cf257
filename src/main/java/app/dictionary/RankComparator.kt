package app.dictionary

import app.numwords.Replacement

/** Orders replacements by where they start in their text; kind 5 is the order of number rewrites. */
class RankComparator(val kind: Int) : Comparator<Replacement> {
    override fun compare(a: Replacement, b: Replacement): Int = compareValues(a.start, b.start)
}
