/*
 * Restart lambda that calls BottomSheetContent again with the nine arguments captured at
 * construction and the composer it receives.
 */
package app.lazy

import androidx.compose.runtime.Composer
import runtime.Flags.updateChangedFlags
import app.ui.ItemContentFactory
import app.ui.ListModifier
import app.ui.gesture.ContentPadding
import app.ui.layout.ListState
import app.ui.layout.PinnedState
import app.voice.BottomSheetContent
import kotlin.jvm.internal.Lambda

/** Restarts the list composable with the captured arguments. */
class LazyListUpdateBlock(
    val state: ListModifier,
    val itemProvider: SegmentSynthesizer,
    val listState: ListState,
    val pinnedState: PinnedState,
    val itemContent: ItemContentFactory,
    val contentPadding: ContentPadding,
    val reverseLayout: Boolean,
    val flingBehavior: (Any?) -> Any?,
    val changed: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit
{
    override fun invoke(p1: Composer, p2: Int)
    {
        // p2 is not used; the stored changed flags get their low bit set before
        // updateChangedFlags, so every restart passes the same forced flags.
        BottomSheetContent(state, itemProvider, listState, pinnedState, itemContent,
                        contentPadding, reverseLayout, flingBehavior, p1, updateChangedFlags(changed or 1))
    }
}
