// Adapter: androidx.compose.runtime.internal.composableLambdaInstance and LazyListScope.item, for the
// project's source-form list content: a block (compiled-form or source-form class) reaches the runtime
// through the ComposableLambdaImpl adapter a_2, typed as the composable lambda the caller hands on.
package P

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable

fun <T> composableLambdaInstance(key: Int, tracked: Boolean, block: Any): T = H.p_2.uncheckedCast(a_2(key, block, tracked))

fun LazyListScope.item(key: Any? = null, contentType: Any? = null, content: a_2) =
    item(key, contentType, H.p_2.uncheckedCast<@Composable LazyItemScope.() -> Unit>(content))
