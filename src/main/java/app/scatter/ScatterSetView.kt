/*
 * Presents a ScatterSet as a MutableSet of nullable values. Single-element calls go straight to
 * the set, and the bulk operations work directly on its metadata and elements arrays. addAll goes
 * through findInsertSlot, removeAll repeats the group-wise probe over metadata words, and
 * retainAll scans the metadata words for full slots. addAll and removeAll report a change by
 * comparing size before and after, while retainAll tracks its own removals.
 */
package app.scatter

import app.iterators.ScatterIterator

class ScatterSetView(val mutableSet: ScatterSet<Any?>) : MutableSet<Any?> {
    val readableSet: ScatterSet<Any?> = mutableSet

    override fun add(element: Any?): Boolean = mutableSet.add(element)

    /**
     * The value is written to whatever slot findInsertSlot returns, so a change is reported only
     * if that call alters size; a duplicate that leaves size unchanged yields false.
     */
    override fun addAll(elements: Collection<Any?>): Boolean {
        val beforeSize = mutableSet.size
        for (value in elements) {
            val slot = mutableSet.findInsertSlot(value)
            mutableSet.elements[slot] = value
        }
        return beforeSize != mutableSet.size
    }

    override fun clear() { mutableSet.clear() }

    override fun contains(element: Any?): Boolean = readableSet.contains(element)

    override fun containsAll(elements: Collection<Any?>): Boolean {
        for (value in elements) if (!readableSet.contains(value)) return false
        return true
    }

    override fun isEmpty(): Boolean = readableSet.isEmpty()

    override fun iterator(): MutableIterator<Any?> = ScatterIterator(mutableSet)

    override fun remove(element: Any?): Boolean = mutableSet.remove(element)

    override fun removeAll(elements: Collection<Any?>): Boolean {
        val table = mutableSet
        val beforeSize = table.size
        for (element in elements) {
            // A null element hashes as 0. h2 is the low 7 bits of the spread hash, and the
            // starting index comes from the remaining bits, with capacity used as the mask.
            val hash = (element?.hashCode() ?: 0) * -862048943
            val spread = hash xor (hash shl 16)
            val h2 = spread and 0x7f
            val mask = table.capacity
            var probeIndex = (spread ushr 7) and mask
            var probeOffset = 0
            var slot = -1
            // Probe the table group by group (8 metadata bytes each) until the element or an empty slot is found.
            search@ while (true) {
                val metadata = table.metadata
                val wordIndex = probeIndex shr 3
                val shift = (probeIndex and 7) shl 3
                // When probeIndex is not a multiple of 8, the group spans two words: probeIndex 13
                // gives wordIndex 1 and shift 40, so the top three bytes of word 1 are joined with
                // the low bytes of word 2. The sign-extended mask zeroes the second word when
                // shift is 0, because a Long shift by 64 wraps to a shift by 0.
                val group = ((-shift.toLong() shr 63) and (metadata[wordIndex + 1] shl (64 - shift))) or (metadata[wordIndex] ushr shift)
                val matchBits = h2 * 72340172838076673L xor group
                var matches = matchBits.inv() and (matchBits - 72340172838076673L) and -9187201950435737472L
                while (matches != 0L) {
                    // The trailing-zero count of each set bit, divided by 8, is the byte offset
                    // within the group; it is added to probeIndex and wrapped by mask, and the
                    // candidate is confirmed only by equality below.
                    val candidate = ((matches.countTrailingZeroBits() shr 3) + probeIndex) and mask
                    if (table.elements[candidate] == element) {
                        slot = candidate
                        break@search
                    }
                    matches = matches and (matches - 1L)
                }
                // This test detects an empty slot in the group, which ends the search with the
                // element absent. Otherwise the step grows by 8 each round, so the cumulative
                // jumps are 8, 24, 48 and so on.
                if ((group and (group.inv() shl 6) and -9187201950435737472L) != 0L) break
                probeOffset += 8
                probeIndex = (probeIndex + probeOffset) and mask
            }
            // An element that is not in the set leaves slot at -1 and is skipped.
            if (slot >= 0) table.removeElementAt(slot)
        }
        return beforeSize != table.size
    }

    override fun retainAll(elements: Collection<Any?>): Boolean {
        val table = mutableSet
        val controlBytes = table.metadata
        val lastControlIndex = controlBytes.size - 2
        var changed = false
        // Visit every full slot recorded in the metadata words.
        for (control in 0..lastControlIndex) {
            // word is a local copy, so removeElementAt rewriting metadata does not disturb the
            // bytes still to be scanned in this word.
            var word = controlBytes[control]
            val full = word and (word.inv() shl 7) and -9187201950435737472L
            if (full != -9187201950435737472L) {
                // Every word before lastControlIndex yields 8 bytes. At lastControlIndex the
                // difference is 0, its inverse is negative, the shift gives 1 and used becomes 7,
                // after which the loop stops.
                val used = 8 - ((control - lastControlIndex).inv() ushr 31)
                var byteIndex = 0
                while (byteIndex < used) {
                    // Only bytes below 128 are treated as full slots; the slot number is the word
                    // index times 8 plus the byte position.
                    if (word and 255L < 128L) {
                        val slot = (control shl 3) + byteIndex
                        // Membership is decided by the contains of the given collection.
                        if (table.elements[slot] !in elements) {
                            table.removeElementAt(slot)
                            changed = true
                        }
                    }
                    word = word shr 8
                    byteIndex += 1
                }
                if (used != 8) break
            }
        }
        return changed
    }

    override val size: Int get() = readableSet.size
}
