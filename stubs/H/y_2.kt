// Adapter: androidx.compose.runtime.ProvidableCompositionLocal under a minified name; it holds the library's
// local (the composer adapter's k() reads it).
package H

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.ProvidedValue

class y_2(val local: ProvidableCompositionLocal<Any?>) {
    infix fun provides(value: Any?): ProvidedValue<Any?> = local provides value
}
