// Adapter: androidx.compose.runtime.saveable.Saver (the implementation SaverKt.Saver makes from its two
// lambdas) under a minified name.
package z

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope

class t_2(private val save: Function2<*, *, *>, kind: Int, private val restore: Function1<*, *>) : Saver<Any?, Any> {
    override fun SaverScope.save(value: Any?): Any? = H.p_2.uncheckedCast<(SaverScope, Any?) -> Any?>(save)(this, value)

    override fun restore(value: Any): Any? = H.p_2.uncheckedCast<(Any?) -> Any?>(restore)(value)
}
