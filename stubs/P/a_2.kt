// Adapter: androidx.compose.runtime.internal.ComposableLambdaImpl under a minified name (key, block,
// tracked). The runtime calls the block with the composer wrapped in the H.p_2 adapter; a block that is
// the runtime's own lambda already (the Compose compiler's) is used as it is, since the runtime's lambda
// checks that the block it calls has the arity it calls it with.
package P

import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance

open class a_2 private constructor(@JvmField val impl: ComposableLambda) : ComposableLambda by impl {
    constructor(key: Int, block: Any?, tracked: Boolean) :
        this(block as? ComposableLambda ?: composableLambdaInstance(key, tracked, H.p_2.block(block)!!))
}
