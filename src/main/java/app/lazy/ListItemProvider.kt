/*
 * Backs a lazy list by mapping absolute indexes onto segments of an interval list to get items,
 * keys and content. renderItem composes one item in a restart group. It builds change flags, may
 * skip, and otherwise binds the key and index through AppUtils.bindEntryState with a remembered
 * LazyListItemContent. Its restart scope is a LazyListItemRenderer that calls renderItem again.
 */
package app.lazy

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import buckets.ItemBuckets
import scroll.IndexKey
import tts.vocalizer.support.AppUtils

class ListItemProvider(
    val state: SegmentSynthesizer, val hasStableItem: IntervalList,
    val itemContent: ListItemScope, val itemScope: ItemBuckets
) {
    fun renderItem(index: Int, key: Any, composer: Composer, changed: Int) {
        composer.startRestartGroup(-462424778)
        // change flags for index, key and this provider
        val dirty = (if (composer.changed(index)) 4 else 2) or changed or
            (if (composer.changed(key)) 32 else 16) or (if (composer.changedInstance(this)) 256 else 128)
        // Index, key and provider each get a changed or same bit. With nothing changed and changed
        // 0, dirty is 2|16|128 = 146 and the body is skipped. A changed index gives 148, which
        // fails the test.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The shifts move the key flags into the first parameter slot and the index flags into
            // the second, matching the key-then-index argument order.
            AppUtils.bindEntryState(key, index, this.state.entryStates,
                rememberComposableLambda(-824725566, true, LazyListItemContent(this, index), composer, 54),
                composer, (dirty shr 3 and 0xe) or 0xc00 or (dirty shl 3 and 0x70))
        }
        composer.endRestartGroup()?.updateScope(LazyListItemRenderer(this, index, key, changed))
    }
    fun getItem(index: Int): Any?
    {
        val segment = this.hasStableItem.intervals.getSegment(index)
        val localIndex = index - segment.start
        return (segment.value.item as (Int) -> Any?).invoke(localIndex)
    }
    /** @return the number of items in the list */
    val itemCount: Int
        get() { return this.hasStableItem.intervals.start }
    /** @return the key for the item at [index], or an [IndexKey] when none is stored or produced. */
    fun getItemKey(index: Int): Any
    {
        // Stored keys begin at itemScope.start, so with start 5, index 7 reads items[2]. An index
        // outside the stored range gives null, which falls back to the segment's key factory and
        // then to IndexKey.
        val keyIndex = index - this.itemScope.start
        var key = this.itemScope.items.getOrNull(keyIndex)
        if (key == null)
        {
            val segment = this.hasStableItem.intervals.getSegment(index)
            val localIndex = index - segment.start
            val keyFactory = segment.value.key as ((Int) -> Any?)?
            key = keyFactory?.invoke(localIndex)
            if (key == null) key = IndexKey(index)
        }
        return key
    }
    override fun equals(other: Any?): Boolean
    {
        if (this === other) return true

        if (other !is ListItemProvider) return false
        // Equality and hashCode both use only hasStableItem, which keeps them consistent.
        return this.hasStableItem == other.hasStableItem
    }
    override fun hashCode(): Int
    {
        return this.hasStableItem.hashCode()
    }
}
