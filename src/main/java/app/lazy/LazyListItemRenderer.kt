/*
 * Two-argument composable lambda that calls ListItemProvider.renderItem for one index and key. The
 * private kind field picks the behaviour. The four-argument constructor sets 0 and serves as the
 * restart scope. The three-argument constructor sets 1 and acts as item content that may skip.
 */
package app.lazy

import androidx.compose.runtime.Composer
import runtime.Flags.updateChangedFlags
import kotlin.jvm.internal.Lambda

/** Renders one item: kind 0 restarts a recomposition, kind 1 runs as item content. */
class LazyListItemRenderer private constructor(
    private val kind: Int,
    private val provider: ListItemProvider,
    private val index: Int,
    private val key: Any
) : Lambda<Unit>(2), (Composer, Int) -> Unit
{
    constructor(index: Int, key: Any, provider: ListItemProvider) : this(1, provider, index, key)
    constructor(provider: ListItemProvider, index: Int, key: Any, changed: Int) : this(0, provider, index, key)

    override fun invoke(p1: Composer, p2: Int)
    {
        when (kind)
        {
            // As a restart scope it ignores p2 and passes updateChangedFlags(1), which sets the
            // low bit so renderItem's dirty test cannot equal 146 and the body runs.
            0 -> provider.renderItem(index, key, p1, updateChangedFlags(1))
            else ->
                if ((p2 and 3) == 2 && p1.skipping)
                {
                    p1.skipToGroupEnd()
                }
                else
                {
                    provider.renderItem(index, key, p1, 0)
                }
        }
    }
}
