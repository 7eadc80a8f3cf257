// Adapter: androidx.compose.runtime.State under an invented readable name.
package runtime

interface ReadableValue : androidx.compose.runtime.State<Any?>
