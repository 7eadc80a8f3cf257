/*
 * Composable lambda that maps an absolute list index to its segment and runs that segment's
 * content with the index relative to the segment start. When the low two bits of p2 equal 2 and
 * the composer is skipping, it jumps to the group end instead.
 */
package app.lazy

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import kotlin.jvm.internal.Lambda

/** Runs the content of the item at [index] with its position inside its segment. */
class LazyListItemContent(
    private val provider: ListItemProvider,
    private val index: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit
{
    override fun invoke(p1: Composer, p2: Int)
    {
        if ((p2 and 3) == 2 && p1.skipping)
        {
            p1.skipToGroupEnd()
        }
        else
        {
            val segment = provider.hasStableItem.intervals.getSegment(index)
            // For a segment starting at 10, index 13 runs the content with local index 3.
            val localIndex = index - segment.start
            val content = segment.value.content as ComposableLambda
            content.invoke(provider.itemContent, localIndex, p1, 0)
        }
    }
}
