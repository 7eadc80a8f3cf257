// Adapter: androidx.compose.ui.platform.testTag under a minified name.
package androidx.compose.ui.platform

import androidx.compose.ui.Modifier

object a_2 {
    @JvmStatic fun a(modifier: Modifier, tag: String): T.p_2 = T.p_2.of(modifier.testTag(tag))
}
