// Adapter: androidx.compose.ui.Modifier under an invented readable name (T.p_2, the minified name,
// extends it).
package modifier

interface UiModifier : androidx.compose.ui.Modifier
