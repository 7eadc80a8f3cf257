// Adapter: androidx.compose.runtime.State under a minified name.
package H

import androidx.compose.runtime.State

interface V0_2 : State<Any?>
