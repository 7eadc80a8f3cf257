// Adapter: androidx.compose.runtime.MutableState under a minified name.
package H

import androidx.compose.runtime.MutableState

interface b0_2 : MutableState<Any?>, V0_2
